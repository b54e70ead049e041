/*
 * A plain data holder for one person's values: strings for name, contact, account, birthday and
 * identity fields, and int values for gender, deletion, status and network removal. Each getter
 * and setter reads or writes its field as is, with no checks or conversion.
 */
package kd.bos.sec.user.task;

/**
 * 同步到云平台的人员数据，字段名使用下划线命名以与同步接口的参数名一致
 */
public class CloudUserDTO {
    private String name;
    private String email;
    private String phone;
    private String erp_account;
    private String birthday;
    private String mid;
    private String idno;
    /**
     * The four int fields read as 0 until their setters are called, while the string fields read
     * as null.
     */
    private int gender;
    private int is_delete;
    private int status;
    private int is_remove_network;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getErp_account() {
        return erp_account;
    }

    public void setErp_account(String erp_account) {
        this.erp_account = erp_account;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getIdno() {
        return idno;
    }

    public void setIdno(String idno) {
        this.idno = idno;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getIs_delete() {
        return is_delete;
    }

    public void setIs_delete(int is_delete) {
        this.is_delete = is_delete;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIs_remove_network() {
        return is_remove_network;
    }

    public void setIs_remove_network(int is_remove_network) {
        this.is_remove_network = is_remove_network;
    }
}
