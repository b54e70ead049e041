// Stand-in for the host's PhoneI18nValidator: checks a phone number with libphonenumber and gives its store form "+<country code>-<national number>".
package kd.bos.permission.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

public class PhoneI18nValidator {

    private static final PhoneNumberUtil UTIL = PhoneNumberUtil.getInstance();

    private final Object store;
    private final String errorMsg;

    // mobileOnly: the number must be a mobile number (fixed lines are refused).
    public PhoneI18nValidator(String phone, boolean mobileOnly) {
        String text = phone == null ? "" : phone.replaceAll("\\s", "");
        PhoneNumber number = null;
        String error = null;
        if (text.isEmpty()) {
            error = "手机号码不能为空。";
        } else {
            try {
                // "+86-138..." (store form) and "+86 138..." both parse as international; no prefix means China.
                String input = text.matches("\\+\\d{1,3}-.+") ? text.replaceFirst("-", "") : text;
                number = UTIL.parse(input, "CN");
                if (!UTIL.isValidNumber(number)) {
                    error = "手机号码格式不正确：" + text;
                } else if (mobileOnly && !isMobile(UTIL.getNumberType(number))) {
                    error = "不是有效的手机号码：" + text;
                }
            } catch (NumberParseException e) {
                error = "手机号码格式不正确：" + text;
            }
        }
        this.errorMsg = error;
        this.store = error == null
                ? "+" + number.getCountryCode() + "-" + UTIL.getNationalSignificantNumber(number)
                : phone;
    }

    private static boolean isMobile(PhoneNumberType type) {
        return type == PhoneNumberType.MOBILE || type == PhoneNumberType.FIXED_LINE_OR_MOBILE;
    }

    public Object getStore() {
        return store;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
