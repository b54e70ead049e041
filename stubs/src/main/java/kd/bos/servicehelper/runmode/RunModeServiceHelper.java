// Stand-in for the host's RunModeServiceHelper: the group (galaxy) run mode, from system property runmode.galaxy.
package kd.bos.servicehelper.runmode;

public class RunModeServiceHelper {
    public static boolean isGalaxyMode() {
        return Boolean.getBoolean("runmode.galaxy");
    }
}
