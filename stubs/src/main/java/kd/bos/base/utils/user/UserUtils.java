// Stand-in for the host's UserUtils: user types of users (usertypes/usertype), pinyin usernames (pinyin4j) and avatars.
package kd.bos.base.utils.user;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class UserUtils {

    public static Map<Object, DynamicObject> getAllUserType() {
        return BusinessDataServiceHelper.loadFromCache("bos_usertype", null);
    }

    public static List<Long> getUserTypeByCategory(String category) {
        QFilter[] filters = category == null ? null : new QFilter[] {new QFilter("category", "=", category)};
        List<Long> ids = new ArrayList<>();
        for (Object id : BusinessDataServiceHelper.loadFromCache("bos_usertype", filters).keySet()) {
            ids.add((Long) id);
        }
        return ids;
    }

    /** Sets usertype to the ids of usertypes joined by commas, or fills usertypes from usertype when it is empty. */
    public static void parseUserType(DynamicObject user, Map<Object, DynamicObject> allTypes) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject row : user.getDynamicObjectCollection("usertypes")) {
            ids.add(String.valueOf(row.getDynamicObject("fbasedataid").getPkValue()));
        }
        if (!ids.isEmpty()) {
            user.set("usertype", String.join(",", ids));
            return;
        }
        List<Object> types = new ArrayList<>();
        for (String id : String.valueOf(user.get("usertype")).split(",")) {
            DynamicObject type = id.trim().isEmpty() ? null : allTypes.get(Long.parseLong(id.trim()));
            if (type != null) {
                types.add(type);
            }
        }
        user.set("usertypes", types.toArray());
    }

    public static boolean checkUserType(DynamicObject user, long typeId) {
        for (DynamicObject row : user.getDynamicObjectCollection("usertypes")) {
            if (row.getLong("fbasedataid") == typeId) {
                return true;
            }
        }
        return false;
    }

    /** Users whose usertype list holds one of the types (no user for an empty list); null when no list is given. */
    public static QFilter getUserTypesLikeFilter(List<Long> typeIds) {
        QFilter filter = typeIds != null && typeIds.isEmpty() ? new QFilter("id", "in", new ArrayList<Long>()) : null;
        for (Long id : typeIds == null ? new ArrayList<Long>() : typeIds) {
            QFilter one = new QFilter("usertype", "=", String.valueOf(id)).or(new QFilter("usertype", "like", id + ",%"))
                .or(new QFilter("usertype", "like", "%," + id)).or(new QFilter("usertype", "like", "%," + id + ",%"));
            filter = filter == null ? one : filter.or(one);
        }
        return filter;
    }

    /** Users holding at least one type other than the given one. */
    public static QFilter getUserTypeJoinNotEqualsFilter(String typeId) {
        return new QFilter("usertypes.fbasedataid", "!=", Long.parseLong(typeId));
    }

    /** Fills fullpinyin and simplepinyin from the name; with fillUserName also a blank username. */
    public static void transUserNamePinyin(DynamicObject user, Set<String> existsNames, boolean fillUserName) {
        String name = user.getString("name");
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        StringBuilder full = new StringBuilder();
        StringBuilder simple = new StringBuilder();
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (char c : name.trim().toCharArray()) {
            String[] pinyin;
            try {
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                throw new IllegalStateException(e);
            }
            String part = pinyin != null && pinyin.length > 0 ? pinyin[0].replace("u:", "v")
                : Character.isLetterOrDigit(c) ? String.valueOf(Character.toLowerCase(c)) : "";
            full.append(part);
            simple.append(part.isEmpty() ? "" : part.substring(0, 1));
        }
        user.set("fullpinyin", full.toString());
        user.set("simplepinyin", simple.toString());
        if (fillUserName && (user.get("username") == null || user.getString("username").trim().isEmpty())) {
            user.set("username", getUserNameByFullPinyin(user.getLong("id"), full.toString(), existsNames));
        }
    }

    /** The full pinyin, or it with the lowest number appended, not held by the given names nor another stored user. */
    public static String getUserNameByFullPinyin(long userId, String fullPinyin, Set<String> existsNames) {
        String candidate = fullPinyin;
        for (int n = 1; taken(candidate, userId, existsNames); n++) {
            candidate = fullPinyin + n;
        }
        existsNames.add(candidate);
        return candidate;
    }

    private static boolean taken(String name, long userId, Set<String> existsNames) {
        for (String exists : existsNames) {
            if (exists != null && exists.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return BusinessDataServiceHelper.loadSingleFromCache("bos_user",
            new QFilter[] {new QFilter("username", "=", name), new QFilter("id", "!=", userId)}) != null;
    }

    /** Gives every user without a picture a generated one-colour avatar stored in the image file service. */
    public static void createAvatar(List<DynamicObject> users) {
        for (DynamicObject user : users) {
            if (user.get("picturefield") != null && !user.getString("picturefield").isEmpty()) {
                continue;
            }
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Color color = new Color(String.valueOf(user.getString("name")).hashCode() & 0x7f7f7f);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    image.setRGB(x, y, color.getRGB());
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            user.set("picturefield", FileServiceFactory.getImageFileService()
                .upload("/avatar/" + UUID.randomUUID() + ".png", png.toByteArray()));
        }
    }
}
