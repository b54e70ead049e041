// Stand-in for the host's UserServiceHelper: the default password of new users (a random one here).
package kd.bos.servicehelper.user;

import java.security.SecureRandom;

public class UserServiceHelper {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";

    public static String getUserDefaultPsw() {
        StringBuilder password = new StringBuilder("Kd@");
        for (int i = 0; i < 9; i++) {
            password.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return password.toString();
    }
}
