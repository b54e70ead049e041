/*
 * A form plugin that reacts to edits of the idcard field. It strips spaces and writes the cleaned
 * value back. When IDCardCommonUtil reports no error, it fills gender and birthday from the parsed
 * number. Other property changes are ignored. A failure while setting either derived field is
 * logged and does not undo the cleaned idcard or the other field.
 */
package kd.bos.sec.user;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.util.IDCardCommonUtil;

/** 
 * 根据证件号，自动填充性别和出生日期
 */
public class UserIdCardFillGenderAndBirthdayPlugin extends AbstractFormPlugin implements ClickListener {
  private static Log logger = LogFactory.getLog(UserIdCardFormatValidatorPlugin.class);

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String propName = e.getProperty().getName();
    if ("idcard".equals(propName)) {
      idCardChanged(e);

    } else {
      return;
    }
  }

  private void idCardChanged(PropertyChangedArgs e) {
    // A blank or null idcard ends here, so clearing the field leaves gender and birthday as they
    // were.
    if (!StringUtils.isNotBlank(getModel().getValue("idcard"))) {
      return;
    }

    // Only plain spaces are removed; "110 101" becomes "110101".
    String idCard = getModel().getValue("idcard").toString().replace(" ", "");
    getModel().setValue("idcard", idCard);

    IDCardCommonUtil idCardUtil = new IDCardCommonUtil(idCard);
    String errorMsg = idCardUtil.getErrorMsg();
    // Any parse error leaves gender and birthday untouched.
    if (!StringUtils.isBlank(errorMsg)) {
      return;
    }

    String seqNum = idCardUtil.getSeqNum();
    // Gender is set only when a sequence number was parsed: "1" for a man, "2" otherwise.
    if (StringUtils.isNotBlank(seqNum)) {
      try {
        getModel().setValue("gender", idCardUtil.isMan() ? "1" : "2");
      } catch (Exception genderEx) {
        logger.info("性别格式转换异常：" + genderEx.getMessage());
      }

    }

    String birthday = idCardUtil.getBirthday();
    if (StringUtils.isNotBlank(birthday)) {
      try {
        getModel().setValue("birthday", idCardUtil.getBirthday());
      } catch (Exception birthdayEx) {
        logger.info("日期格式转换异常：" + birthdayEx.getMessage());
      }
    }
  }

}
