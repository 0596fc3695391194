// Stand-in for the game client that a launcher downloads as its gamepack and starts with
// `java -jar <gamepack> <address>`: it records the address in client-address.txt beside its jar, and exits.
// serve.sh makes it into the served gamepack.jar.

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class GameClient {

    public static void main(String[] args) throws Exception {
        Path jar = Paths.get(GameClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.write(jar.resolveSibling("client-address.txt"), String.join(" ", args).getBytes(StandardCharsets.UTF_8));
        System.out.println("Stand-in game client started for " + String.join(" ", args));
    }
}
