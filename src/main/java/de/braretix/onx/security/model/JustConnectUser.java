/*
 * Spring Security user that additionally carries a numeric id. The id takes part in equality,
 * hashing and the string form, and the password is masked when printed.
 */
package de.braretix.onx.security.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Collection;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.User;

@ParametersAreNonnullByDefault
public class JustConnectUser extends User {

	private static final long serialVersionUID = 3L;

	private final long _id;

	public JustConnectUser(final long id, final String username, final String password, final boolean accountNonExpired, final boolean accountNonLocked,
			final boolean credentialsNonExpired, final boolean enabled) {
		// Without explicit authorities the user gets the single role ROLE_USER.
		this(id, username, password, AuthorityUtils.createAuthorityList("ROLE_USER"), accountNonExpired, accountNonLocked, credentialsNonExpired, enabled);
	}

	public JustConnectUser(final long id, final String username, final String password, final Collection<? extends GrantedAuthority> authorities,
			final boolean accountNonExpired, final boolean accountNonLocked, final boolean credentialsNonExpired, final boolean enabled) {
		// The superclass takes the flags in a different order (enabled, accountNonExpired,
		// credentialsNonExpired, accountNonLocked), so they are reordered here.
		super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
		_id = id;
	}

	public long getId() {
		return _id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Mixes the id into the parent hash, so equal users, which share id and parent equality,
		// hash alike.
		return Objects.hashCode(_id, super.hashCode());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Parent equality is checked first; only then is the exact class compared, so a plain User
		// never equals a JustConnectUser.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final JustConnectUser other = (JustConnectUser) obj;
		if (_id != other._id) {
			return false;
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(getClass())
				.add("id", _id)
				.add("username", getUsername())
				.add("password", "[PROTECTED]")
				.add("authorities", getAuthorities())
				.add("accountNonExpired", isAccountNonExpired())
				.add("accountNonLocked", isAccountNonLocked())
				.add("credentialsNonExpired", isCredentialsNonExpired())
				.add("enabled", isEnabled())
				.toString();
	}

}
