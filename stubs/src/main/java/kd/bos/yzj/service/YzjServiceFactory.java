// Stand-in for the host's YzjServiceFactory: gives one shared in-memory IM directory that really adds, updates, finds and deletes users.
package kd.bos.yzj.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjApiRes;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjEmailParam;
import kd.bos.yzj.model.user.YzjPhoneParam;
import kd.bos.yzj.model.user.YzjUserModel;

public class YzjServiceFactory {

    private static final InMemoryUserService SERVICE = new InMemoryUserService();

    public static IYzjUserService getUserService() {
        return SERVICE;
    }

    // Empties the directory (for tests).
    public static void clearDirectory() {
        SERVICE.clear();
    }

    private static final class Person {
        String openId;
        long uid;
        String name;
        String phone;
        String email;
        String status;
        String jobNo;
        final Set<String> chargeOrgs = new LinkedHashSet<>();

        boolean isActive() {
            return !"0".equals(status);
        }

        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("openId", openId);
            map.put("uid", uid);
            map.put("name", name);
            map.put("phone", phone);
            map.put("email", email);
            map.put("status", status);
            map.put("jobNo", jobNo);
            return map;
        }
    }

    private static final class InMemoryUserService implements IYzjUserService {

        private final Map<String, Person> byOpenId = new LinkedHashMap<>();
        /**
         * Uids come from this local counter, so the first person added gets 10001 and the count
         * starts again with each JVM. clearDirectory does not reset it, so uids keep rising across
         * clears. The host directory issues its own uids rather than counting them up in the
         * caller's process.
         */
        private final AtomicLong uidSeq = new AtomicLong(10000L);

        synchronized void clear() {
            byOpenId.clear();
        }

        @Override
        public YzjConfig getConfig() {
            return new YzjConfig();
        }

        @Override
        public synchronized void add(List<YzjUserModel> users) {
            for (YzjUserModel model : users) {
                String phone = blankToNull(model.getPhone());
                String email = blankToNull(model.getEmail());
                if (phone == null && email == null) {
                    fail(model, "手机号和邮箱不能同时为空");
                    continue;
                }
                Person taken = findActive(phone, email, null);
                if (taken != null) {
                    fail(model, "手机号或邮箱已被人员 " + taken.openId + " 使用");
                    continue;
                }
                Person person = new Person();
                // Open ids in this stub are random UUIDs made in the local process. They are not
                // ids issued by the host directory, so they never match ids that exist there.
                person.openId = UUID.randomUUID().toString();
                person.uid = uidSeq.incrementAndGet();
                person.name = model.getName();
                person.phone = phone;
                person.email = email;
                person.status = isBlank(model.getStatus()) ? "1" : model.getStatus();
                person.jobNo = blankToNull(model.getJobNo());
                byOpenId.put(person.openId, person);
                model.setOpenId(person.openId);
                ok(model);
            }
        }

        @Override
        public synchronized void update(List<YzjUserModel> users) {
            for (YzjUserModel model : users) {
                Person person = find(model);
                if (person == null) {
                    continue;
                }
                if (!isBlank(model.getName())) {
                    person.name = model.getName();
                }
                if (!isBlank(model.getStatus())) {
                    person.status = model.getStatus();
                }
                if (!isBlank(model.getJobNo())) {
                    person.jobNo = model.getJobNo();
                }
                ok(model);
            }
        }

        @Override
        public synchronized void delete(List<YzjUserModel> users) {
            for (YzjUserModel model : users) {
                if (find(model) == null) {
                    continue;
                }
                byOpenId.remove(model.getOpenId());
                ok(model);
            }
        }

        @Override
        public synchronized void getUser(int mode, List<YzjUserModel> users) {
            for (YzjUserModel model : users) {
                List<Person> found = lookUp(mode, model);
                if (found.isEmpty()) {
                    fail(model, "云之家中没有此人员");
                    continue;
                }
                // An active person wins over a disabled one with the same phone.
                Person person = found.stream().filter(Person::isActive).findFirst().orElse(found.get(0));
                model.setOpenId(person.openId);
                model.setName(person.name);
                model.setPhone(person.phone);
                model.setEmail(person.email);
                model.setStatus(person.status);
                model.setJobNo(person.jobNo);
                model.setChargeOrgList(new ArrayList<>(person.chargeOrgs));
                ok(model);
            }
        }

        @Override
        public synchronized List<Map<String, Object>> getUsers(int mode, List<YzjUserModel> users) {
            Set<Person> found = new LinkedHashSet<>();
            for (YzjUserModel model : users) {
                found.addAll(lookUp(mode, model));
            }
            List<Map<String, Object>> result = new ArrayList<>(found.size());
            for (Person person : found) {
                result.add(person.toMap());
            }
            return result;
        }

        @Override
        public synchronized List<YzjApiRes> batchUpdatePhone(List<YzjPhoneParam> params) {
            List<YzjApiRes> result = new ArrayList<>(params.size());
            for (YzjPhoneParam param : params) {
                result.add(change(param.getOpenId(), blankToNull(param.getPhone()), true));
            }
            return result;
        }

        @Override
        public synchronized List<YzjApiRes> batchUpdateEmail(List<YzjEmailParam> params) {
            List<YzjApiRes> result = new ArrayList<>(params.size());
            for (YzjEmailParam param : params) {
                result.add(change(param.getOpenId(), blankToNull(param.getEmail()), false));
            }
            return result;
        }

        @Override
        public synchronized void addOrgAdmin(List<YzjUserModel> users) {
            for (YzjUserModel model : users) {
                Person person = find(model);
                if (person == null) {
                    continue;
                }
                if (model.getDepartmentID() == 0L) {
                    fail(model, "部门为空");
                    continue;
                }
                person.chargeOrgs.add(String.valueOf(model.getDepartmentID()));
                ok(model);
            }
        }

        @Override
        public synchronized void deleteOrgAdmin(List<YzjUserModel> users) {
            for (YzjUserModel model : users) {
                Person person = find(model);
                if (person == null) {
                    continue;
                }
                if (!person.chargeOrgs.remove(String.valueOf(model.getDepartmentID()))) {
                    fail(model, "人员不是部门 " + model.getDepartmentID() + " 的负责人");
                    continue;
                }
                ok(model);
            }
        }

        // Sets the phone or the e-mail of one person; a value used by another active person is refused.
        private YzjApiRes change(String openId, String value, boolean phone) {
            Person person = openId == null ? null : byOpenId.get(openId);
            if (person == null) {
                return new YzjApiRes(openId, false, "云之家中没有 openId 为 " + openId + " 的人员");
            }
            Person taken = phone ? findActive(value, null, person) : findActive(null, value, person);
            if (taken != null) {
                return new YzjApiRes(openId, false, (phone ? "手机号" : "邮箱") + "已被人员 " + taken.openId + " 使用");
            }
            if (phone) {
                person.phone = value;
            } else {
                person.email = value;
            }
            return new YzjApiRes(openId, true, null);
        }

        private List<Person> lookUp(int mode, YzjUserModel model) {
            List<Person> found = new ArrayList<>();
            if (mode == 0) {
                String phone = blankToNull(model.getPhone());
                if (phone != null) {
                    for (Person person : byOpenId.values()) {
                        if (phone.equals(person.phone)) {
                            found.add(person);
                        }
                    }
                }
            } else if (mode == 1) {
                Person person = model.getOpenId() == null ? null : byOpenId.get(model.getOpenId());
                if (person != null) {
                    found.add(person);
                }
            } else {
                throw new IllegalArgumentException("unknown query mode " + mode);
            }
            return found;
        }

        // The person with the model's open id; when there is none the model is marked failed.
        private Person find(YzjUserModel model) {
            String openId = model.getOpenId();
            Person person = isBlank(openId) ? null : byOpenId.get(openId);
            if (person == null) {
                fail(model, "云之家中没有 openId 为 " + openId + " 的人员");
            }
            return person;
        }

        private Person findActive(String phone, String email, Person except) {
            for (Person person : byOpenId.values()) {
                if (person == except || !person.isActive()) {
                    continue;
                }
                if ((phone != null && phone.equals(person.phone)) || (email != null && email.equals(person.email))) {
                    return person;
                }
            }
            return null;
        }

        private static void ok(YzjUserModel model) {
            model.setOperSuccess(true);
            model.setOperMsg(null);
        }

        private static void fail(YzjUserModel model, String msg) {
            model.setOperSuccess(false);
            model.setOperMsg(msg);
        }

        private static boolean isBlank(String value) {
            return value == null || value.trim().isEmpty();
        }

        private static String blankToNull(String value) {
            return isBlank(value) ? null : value;
        }
    }
}
