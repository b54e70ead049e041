// Stand-in for the host's YzjUserModel: one user sent to or read from the IM directory, with the outcome of the last call on it.
package kd.bos.yzj.model.user;

import java.util.List;

public class YzjUserModel {

    private String openId;
    private String phone;
    private String email;
    private String name;
    private String status;
    private String jobNo;
    private String department;
    private long departmentID;
    private List<String> chargeOrgList;
    private boolean operSuccess = true;
    private String operMsg;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public long getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public List<String> getChargeOrgList() {
        return chargeOrgList;
    }

    public void setChargeOrgList(List<String> chargeOrgList) {
        this.chargeOrgList = chargeOrgList;
    }

    public boolean isOperSuccess() {
        return operSuccess;
    }

    public void setOperSuccess(boolean operSuccess) {
        this.operSuccess = operSuccess;
    }

    public String getOperMsg() {
        return operMsg;
    }

    public void setOperMsg(String operMsg) {
        this.operMsg = operMsg;
    }
}
