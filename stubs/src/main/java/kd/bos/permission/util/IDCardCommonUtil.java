// Stand-in for the host's IDCardCommonUtil: checks a Chinese resident ID number (length, region, birth date, check digit) and reads gender and birthday from it.
package kd.bos.permission.util;

import java.time.DateTimeException;
import java.time.LocalDate;

public class IDCardCommonUtil {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};
    private static final int[] PROVINCES = {11, 12, 13, 14, 15, 21, 22, 23, 31, 32, 33, 34, 35, 36, 37,
        41, 42, 43, 44, 45, 46, 50, 51, 52, 53, 54, 61, 62, 63, 64, 65, 71, 81, 82, 91};

    private String errorMsg;
    private String seqNum;
    private boolean man;
    private String birthday;

    public IDCardCommonUtil(String idCard) {
        errorMsg = check(idCard == null ? "" : idCard.trim().toUpperCase());
    }

    private String check(String id) {
        if (id.isEmpty()) {
            return "证件号码不能为空。";
        }
        String datePart;
        if (id.length() == 18) {
            if (!id.matches("\\d{17}[0-9X]")) {
                return "证件号码格式错误：前17位应为数字，最后一位应为数字或X。";
            }
            datePart = id.substring(6, 14);
            seqNum = id.substring(14, 17);
        } else if (id.length() == 15) {
            if (!id.matches("\\d{15}")) {
                return "证件号码格式错误：15位证件号码应全为数字。";
            }
            datePart = "19" + id.substring(6, 12);
            seqNum = id.substring(12, 15);
        } else {
            seqNum = null;
            return "证件号码长度错误：应为15位或18位。";
        }
        if (!isProvince(Integer.parseInt(id.substring(0, 2)))) {
            seqNum = null;
            return "证件号码的地区码无效。";
        }
        LocalDate birth;
        try {
            birth = LocalDate.of(Integer.parseInt(datePart.substring(0, 4)),
                    Integer.parseInt(datePart.substring(4, 6)), Integer.parseInt(datePart.substring(6, 8)));
        } catch (DateTimeException e) {
            seqNum = null;
            return "证件号码中的出生日期无效。";
        }
        if (birth.getYear() < 1900 || birth.isAfter(LocalDate.now())) {
            seqNum = null;
            return "证件号码中的出生日期无效。";
        }
        if (id.length() == 18) {
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                sum += (id.charAt(i) - '0') * WEIGHTS[i];
            }
            if (CHECK_CODES[sum % 11] != id.charAt(17)) {
                seqNum = null;
                return "证件号码的校验码错误。";
            }
        }
        man = (seqNum.charAt(2) - '0') % 2 == 1;
        birthday = birth.toString();
        return null;
    }

    private static boolean isProvince(int code) {
        for (int p : PROVINCES) {
            if (p == code) {
                return true;
            }
        }
        return false;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getSeqNum() {
        return seqNum;
    }

    public boolean isMan() {
        return man;
    }

    public String getBirthday() {
        return birthday;
    }
}
