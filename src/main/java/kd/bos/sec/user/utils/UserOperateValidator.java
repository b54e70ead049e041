/*
 * Validates a user DynamicObject before it is added or changed, returning the first error message
 * or an empty string. check() runs the basic field checks and then the private checks in a fixed
 * order: administrator names, birthday, department and position entries, contacts. The first
 * non-blank message stops the run. Several steps also change the entity in place (default
 * usertype, reset birthday, contacts without spaces, phone stored form), so a call that returns an
 * error can still leave the entity modified.
 */
package kd.bos.sec.user.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.permission.util.PhoneI18nValidator;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 用户添加/修改时的一些校验和相关处理
 *
 *
 */
public class UserOperateValidator {

    private static Log logger = LogFactory.getLog(UserOperateValidator.class);
    /**
     * The entity that is checked and modified; every check reads and writes this one object.
     */
    private DynamicObject userEntity;
    private final static String SYSTEM_TYPE = "bos-sec-user";

    public UserOperateValidator(DynamicObject userEntity) {
        this.userEntity = userEntity;
    }

    /**
     * Returns "" when every check passes; any other value is a message ready for display.
     */
    public String check() {
        String msg = "";
        // Uses the BaseMessage catalogue, so its M00003 is a different message from the
        // UserMessage M00003 below.
        if (StringUtils.isBlank(userEntity.get("number"))){
            return BaseMessage.getMessage("M00003");
        }
        ILocaleString localName = userEntity.getLocaleString("name");
        if (localName == null || StringUtils.isBlank((CharSequence) localName.getDefaultItem())){
            return BaseMessage.getMessage("M00004");
        }
        // A blank user type defaults to "1". A comma list with more than one entry fails if any
        // entry is "6": "1,6" fails, but a lone "6" passes because the length test needs more than
        // one part.
        String userType = userEntity.getString("usertype");
        if (StringUtils.isBlank(userType)){
            userEntity.set("usertype", "1");
        }else if (userType.split(",").length > 1) {
            String[] userTypeArr = userType.split(",");
            for (String eachType : userTypeArr) {
                if ("6".equals(eachType)) {
                    return UserMessage.getMessage("M00003");
                }
            }
        }

        String name = localName.getDefaultItem();
        // Rejects the literal word null in any letter case, such as "NULL", as the default name.
        if ("null".equals(name.toLowerCase())){
            return BaseMessage.getMessage("M00033",new Object[]{name});
        }

        msg = isSuperAdminValid();
        if (StringUtils.isNotBlank(msg)){
            return msg;
        }
        msg = isValidBirthday();
        if (StringUtils.isNotBlank(msg)){
            return msg;
        }
        msg = isOrgAndPositionValid();
        if (StringUtils.isNotBlank(msg)){
            return msg;
        }

        msg = isContactValid();
        if (StringUtils.isNotBlank(msg)){
            return msg;
        }

        return "";
    }

    /**
     * 非超级管理员的姓名、编码、用户名不能为administrator
     *
     * @return
     */
    private String isSuperAdminValid(){
        // User id 1 is exempt; every other user fails if the name, number or username is exactly
        // "administrator". The match is case sensitive, so "Administrator" passes.
        long id = Long.parseLong(userEntity.getPkValue().toString());
        if (1L != id) {
            if("administrator".equals(userEntity.getLocaleString("name").getDefaultItem())) {
                return UserMessage.getMessage("M00005",new Object[]{ResManager.loadKDString("姓名","UserOperateValidator_0",SYSTEM_TYPE)});
            }
            if("administrator".equals(userEntity.getString("number"))) {
                return UserMessage.getMessage("M00005",new Object[]{ResManager.loadKDString("编码","UserOperateValidator_1",SYSTEM_TYPE)});
            }
            if("administrator".equals(userEntity.getString("username"))) {
                return UserMessage.getMessage("M00005",new Object[]{ResManager.loadKDString("用户名","UserOperateValidator_2",SYSTEM_TYPE)});
            }
        }

        return "";
    }

    /**
     * 生日校验：生日不能晚于当天；
     * 不满5周岁或已满100周岁时，生日改为当天往前推5年
     * @return
     */
    private String isValidBirthday() {
        Object birthdayObj = userEntity.get("birthday");
        if(StringUtils.isBlank(birthdayObj)) {
            return "";
        }
        Date currentTime = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date nowDate;
        Date birthDate;
        try {
            // Formatting and then parsing with yyyy-MM-dd cuts both values to midnight, so the
            // comparisons below work on calendar dates only. A birthday value that
            // SimpleDateFormat cannot format ends in the catch block.
            String nowtime = df.format(currentTime);
            String birthday = df.format(birthdayObj);
            nowDate = df.parse(nowtime);
            birthDate = df.parse(birthday);
            // A birthday of today or a later day is rejected.
            if (birthDate.getTime() >= nowDate.getTime()) {// 不早于当前日期
                return UserMessage.getMessage("M00017");
            }else {
                Calendar now = Calendar.getInstance();
                now.setTime(nowDate);
                Calendar bir = Calendar.getInstance();
                bir.setTime(birthDate);
                // If today is on or before the fifth birthday, the birthday is replaced with today
                // minus five years. For example, someone born three years ago is reset, and so is
                // someone whose fifth birthday is today.
                bir.add(Calendar.YEAR, 5);
                if (now.getTimeInMillis() <= bir.getTimeInMillis()){
                    now.add(Calendar.YEAR, -5);
                    userEntity.set("birthday",now.getTime());
                    return "";
                }
                // bir is now the 100th birthday. Before it the birthday is kept; on or after it
                // the birthday is also reset to today minus five years, with no error returned.
                bir.add(Calendar.YEAR, 95);
                if (now.getTimeInMillis() < bir.getTimeInMillis()){
                    return "";
                }else{
                    now.add(Calendar.YEAR, -5);
                    userEntity.set("birthday",now.getTime());
                    return "";
                }
            }
        } catch (Exception e) {
            logger.info("日期格式转换异常：" + e.getMessage());
            // The message starts with the raw birthday value so the user can see which input
            // failed.
            return  birthdayObj+ ":" + UserMessage.getMessage("M00018");
        }
    }

    /**
     * 任职部门、岗位校验及主任职唯一性校验
     *
     * @return
     */
    private String isOrgAndPositionValid(){
        // With no entry rows, the main-job count check below is skipped as well, so a user with no
        // positions passes.
        DynamicObjectCollection entryEntity = userEntity.getDynamicObjectCollection("entryentity");
        if (Utils.isListEmpty(entryEntity)){
            return "";
        }
        int count = entryEntity.size(), mainJobCount = 0;
        List<String> samePositionList = new ArrayList<>(count);
        // The full-name separator is used here only as a delimiter inside the duplicate key.
        String fullNameSep = OrgUnitServiceHelper.getOrgSeparation().getFullNameSep();
        Map<String, String> enableLangMap = BaseUtils.getEnableLangMap();
        for (DynamicObject entity : entryEntity) {
            DynamicObject org = entity.getDynamicObject("dpt");
            if (org == null) {
                return UserMessage.getMessage("M00020", new Object[]{entity.get("seq")});
            }
            ILocaleString localPosition = entity.getLocaleString("position");
            // Each row needs a department and a non-blank default position, and the row's seq goes
            // into the message.
            if (localPosition == null || StringUtils.isBlank((CharSequence) localPosition.getDefaultItem())){
                return UserMessage.getMessage("M00021", new Object[]{entity.get("seq")});
            }
            String orgId = org.getString("id");
            // The position is cast to OrmLocaleValue so that every language value can be checked,
            // not only the default one.
            OrmLocaleValue positionMap = (OrmLocaleValue) entity.get("position");
            Set<Map.Entry<String, String>> positionEntrySet = positionMap.entrySet();


            for (Map.Entry<String, String> positionEntry : positionEntrySet) {
                String lang = positionEntry.getKey();
                //过滤禁用的语言
                if("GLang".equals(lang)||!enableLangMap.containsKey(lang)) {
                    continue;
                }
                String positionValue = positionEntry.getValue();
                if(StringUtils.isNotBlank(positionValue)) {
                    // 构建key，用于判断是否有相同的岗位
                    StringBuilder key = new StringBuilder(orgId);
                    key.append(fullNameSep);
                    key.append(lang);
                    key.append(fullNameSep);
                    key.append(positionValue);
                    String compareKey = key.toString();

                    if(samePositionList.contains(compareKey)) {
                        return UserMessage.getMessage("M00022", new Object[]{entity.get("seq")});
                    }
                    samePositionList.add(compareKey);
                }
            }
            // Every row not marked as part-time counts as a main job, and exactly one is required:
            // zero returns M00023 and two or more return M00024. Row errors above are returned
            // before these counts are checked.
            if (!entity.getBoolean("ispartjob")){
                mainJobCount++;
            }
        }
        if(mainJobCount==0) {
            return UserMessage.getMessage("M00023");
        }
        else if(mainJobCount>1) {
            return  UserMessage.getMessage("M00024");
        }

        return "";
    }

    /**
     * 联系方式合法性校验
     *
     * @return
     */
    private String isContactValid(){
        // Without contact rows there is nothing to check and the user passes.
        DynamicObjectCollection contactEntity = userEntity.getDynamicObjectCollection("contactentity");
        if (Utils.isListEmpty(contactEntity)){
            return "";
        }
        // Maps each contact type name to the set of contact values already seen, after spaces are
        // removed.
        Map<String, Set<String>> duplicateMap = new HashMap<String, Set<String>>(contactEntity.size());
        List<String> sameContactTypeList = new ArrayList<>(contactEntity.size());
        for (DynamicObject contactObj : contactEntity) {
            DynamicObject contactTypeObj = contactObj.getDynamicObject("contacttype");
            if (contactTypeObj==null){
                // A row without a contact type fails at once with its seq.
                return UserMessage.getMessage("M00025", new Object[]{contactObj.get("seq")});
            }
            String contactType = contactTypeObj.getString("number");
            boolean isDefault = contactObj.getBoolean("isdefault");
            String contact = contactObj.getString("contact");
            // Only ASCII spaces are removed, and the trimmed value is written back before the
            // blank check, so a row that fails still keeps the change.
            contact = contact.replaceAll(" ", "");  //将空格去掉
            contactObj.set("contact", contact);
            if (StringUtils.isBlank(contact))
                return UserMessage.getMessage("M00026", new Object[]{contactObj.get("seq")});
            String contactName = contactTypeObj.getString("name");
            // Duplicates are found by contact type name and compare with every value kept for that
            // name.
            if (!duplicateMap.computeIfAbsent(contactName, name -> new HashSet<>()).add(contact))
                return UserMessage.getMessage("M00027", new Object[]{contactObj.get("seq"), contactName});

            // For phones, the validator's stored form is written back before its error is checked,
            // so even an invalid number is replaced.
            if ("phone".equals(contactType)) {
                PhoneI18nValidator phoneValidator = new PhoneI18nValidator(contact, true);
                // 存编码
                contactObj.set("contact", phoneValidator.getStore());
                String errorMsg = phoneValidator.getErrorMsg();
                if (StringUtils.isNotBlank(errorMsg)) {
                    return String.format(ResManager.loadKDString("联系方式第%s行", "UserOperateValidator_3", SYSTEM_TYPE), contactObj.get("seq")) + errorMsg;
                }
            } else if ("email".equals(contactType) && !StringUtils.isEmail(contact))
                return String.format(ResManager.loadKDString("联系方式第%s行", "UserOperateValidator_3", SYSTEM_TYPE), contactObj.get("seq")) + UserMessage.getMessage("M00016");

            // 判断是否有相同的联系类型设置为默认
            if(isDefault) {
                // At most one default row is allowed per contact type number (not name). The
                // second default row of a type returns the error with its seq.
                if(sameContactTypeList.contains(contactType))
                    return String.format(ResManager.loadKDString("联系方式第%1$s行,每种联系方式类型只能设置一个默认。","UserOperateValidator_4",SYSTEM_TYPE),contactObj.get("seq"));
                sameContactTypeList.add(contactType);
            }
        }
        return "";
    }
}
