// Part of the stand-in hosts for the authentication service's tests and tries: writes the service's settings into
// ZooKeeper. Usage: java -cp <ZooKeeper client classpath> SetZnodes.java <connect string> (<znode> <file>)...
// Each znode gets the file's content; missing parents are created.
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class SetZnodes {
  public static void main(final String[] args) throws Exception {
    final CountDownLatch connected = new CountDownLatch(1);
    final ZooKeeper zooKeeper = new ZooKeeper(args[0], 30000, event -> {
      if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
        connected.countDown();
      }
    });
    connected.await();
    for (int i = 1; i + 1 < args.length; i += 2) {
      final String path = args[i];
      final byte[] data = Files.readAllBytes(Paths.get(args[i + 1]));
      for (int slash = path.indexOf('/', 1); slash > 0; slash = path.indexOf('/', slash + 1)) {
        create(zooKeeper, path.substring(0, slash), new byte[0]);
      }
      if (!create(zooKeeper, path, data)) {
        zooKeeper.setData(path, data, -1);
      }
      System.out.println("set " + path);
    }
    zooKeeper.close();
  }

  private static boolean create(final ZooKeeper zooKeeper, final String path, final byte[] data) throws Exception {
    try {
      zooKeeper.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
      return true;
    } catch (KeeperException.NodeExistsException e) {
      return false;
    }
  }
}
