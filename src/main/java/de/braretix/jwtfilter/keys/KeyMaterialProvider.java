package de.braretix.jwtfilter.keys;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Supplies the current DER bytes of a key, or nothing when the key is not configured.
 */
@FunctionalInterface
public interface KeyMaterialProvider {

  /**
   * Asked on every key request, so the bytes it returns should be the current ones.
   */
  @Nonnull
  Optional<byte[]> getKeyMaterial();

}
