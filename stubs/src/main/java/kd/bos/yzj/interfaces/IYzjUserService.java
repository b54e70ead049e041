// Stand-in for the host's IYzjUserService: the IM directory's user calls; results are reported on the passed models.
package kd.bos.yzj.interfaces;

import java.util.List;
import java.util.Map;

import kd.bos.yzj.model.YzjApiRes;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjEmailParam;
import kd.bos.yzj.model.user.YzjPhoneParam;
import kd.bos.yzj.model.user.YzjUserModel;

public interface IYzjUserService {

    YzjConfig getConfig();

    void add(List<YzjUserModel> users);

    void update(List<YzjUserModel> users);

    void delete(List<YzjUserModel> users);

    // mode 0: find by phone, mode 1: find by open id; fills each model in place.
    void getUser(int mode, List<YzjUserModel> users);

    // mode 0: find by phone, mode 1: find by open id; one map per directory user found.
    List<Map<String, Object>> getUsers(int mode, List<YzjUserModel> users);

    List<YzjApiRes> batchUpdatePhone(List<YzjPhoneParam> params);

    List<YzjApiRes> batchUpdateEmail(List<YzjEmailParam> params);

    void addOrgAdmin(List<YzjUserModel> users);

    void deleteOrgAdmin(List<YzjUserModel> users);
}
