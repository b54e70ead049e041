/*
 * Holds client credentials and sync state for one cloud user synchronisation exchange. The
 * three-argument constructor fills client_id, client_secret and prod_inst_code and leaves data,
 * sync_id and is_finish null until their setters run. The no-argument constructor leaves every
 * field null. Accessors keep the underscore field names as they stand.
 */
package kd.bos.sec.user.task;

public class CloudUserSynInfo {
    private String  client_id;
    private String client_secret;
    private String prod_inst_code;
    private String data;
    private String sync_id;
    /**
     * A boxed Integer, so an unset finish flag reads as null, not 0.
     */
    private Integer is_finish;

    public CloudUserSynInfo(){}

    public CloudUserSynInfo(String clientId,String clientSecret,String prodInstCode){
        this.client_id = clientId;
        this.client_secret = clientSecret;
        this.prod_inst_code = prodInstCode;
    }
    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getClient_secret() {
        return client_secret;
    }

    public void setClient_secret(String client_secret) {
        this.client_secret = client_secret;
    }

    public String getProd_inst_code() {
        return prod_inst_code;
    }

    public void setProd_inst_code(String prod_inst_code) {
        this.prod_inst_code = prod_inst_code;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSync_id() {
        return sync_id;
    }

    public void setSync_id(String sync_id) {
        this.sync_id = sync_id;
    }

    public Integer getIs_finish() {
        return is_finish;
    }

    public void setIs_finish(Integer is_finish) {
        this.is_finish = is_finish;
    }
}
