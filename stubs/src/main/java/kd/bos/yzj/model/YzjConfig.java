// Stand-in for the host's YzjConfig: the IM directory settings, read from system properties when the config is made.
package kd.bos.yzj.model;

public class YzjConfig {

    private final int syncMode = Integer.parseInt(System.getProperty("yzj.syncmode", "0").trim());
    private final boolean disableuser = Boolean.parseBoolean(System.getProperty("yzj.isdisableuser", "false").trim());
    private final String eid = System.getProperty("yzj.eid", "eid");

    public int getSyncMode() {
        return syncMode;
    }

    public boolean isDisableuser() {
        return disableuser;
    }

    public String getEid() {
        return eid;
    }
}
