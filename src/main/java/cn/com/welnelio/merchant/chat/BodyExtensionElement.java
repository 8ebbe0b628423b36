/*
 * Builds the custom XMPP packet extension sent inside chat messages, a bodyAttr element in the
 * urn:xmpp:bodyAttr namespace. It carries a numeric message type, an optional remark, and the
 * sender's head photo URL, user name and shop name. toXML writes these as child elements, and
 * BodyPacketExtensionProvider reads the same element names back into a new instance. The
 * two-argument constructor sets only type and remark, and the four-argument one sets only type and
 * the three profile fields.
 */
package cn.com.welnelio.merchant.chat;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class BodyExtensionElement implements PacketExtension {
    public static final String ELEMENT = "bodyAttr";

    public static final String HEAD_PHOTO_URL = "head_photo_url";   //我的头像地址

    public static final String USER_NAME = "user_name";   //我的用户名

    public static final String SHOP_NAME = "shop_name";   //我的商家名

    public static final String NAMESPACE = "urn:xmpp:bodyAttr";

    /**
     * The child element names below must stay in step with the names BodyPacketExtensionProvider
     * matches, or fields are dropped when received.
     */
    public static final String REMARK_ELEMENT = "remark";

    public static final String TYPE_ELEMENT = "type";

    /**
     * Defaults to 0 when the no-argument constructor is used and no type element is parsed.
     */
    private int type;

    private String remark;

    private String photoUrl;    //头像地址

    private String userName;    //用户名

    private String shopName;    //商家名

    public BodyExtensionElement(int type, String photoUrl, String userName, String shopName) {
        this.type = type;
        this.photoUrl = photoUrl;
        this.userName = userName;
        this.shopName = shopName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    /**
     * Leaves photoUrl, userName and shopName null, yet toXML still writes those three elements.
     */
    public BodyExtensionElement(int type, String remark) {
        this.type = type;
        this.remark = remark;
    }

    public BodyExtensionElement() {
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT);
        buf.append(" xmlns=" + "'" + NAMESPACE + "'");
        buf.append(">");
        // type is an int, so it needs no escaping, unlike the text fields.
        buf.append("<").append(TYPE_ELEMENT).append(">").append(type).append(
                "</").append(TYPE_ELEMENT).append(">");
        // remark is the only optional child. When it is null the element is left out entirely
        // rather than written empty.
        if (remark != null) {
            buf.append("<").append(REMARK_ELEMENT).append(">").append(StringUtils.escapeForXML(remark))
                    .append("</").append(REMARK_ELEMENT).append(">");
        }

        // The three profile elements are written on every call, and their text is escaped the same
        // way as remark.
        buf.append("<").append(BodyExtensionElement.HEAD_PHOTO_URL).append(
                ">").append(StringUtils.escapeForXML(photoUrl)).append("</").append(
                BodyExtensionElement.HEAD_PHOTO_URL).append(">");

        buf.append("<").append(BodyExtensionElement.USER_NAME).append(
                ">").append(StringUtils.escapeForXML(userName)).append("</").append(
                BodyExtensionElement.USER_NAME).append(">");

        buf.append("<").append(BodyExtensionElement.SHOP_NAME).append(
                ">").append(StringUtils.escapeForXML(shopName)).append("</").append(
                BodyExtensionElement.SHOP_NAME).append(">");

        buf.append("</").append(ELEMENT).append(">");
        return buf.toString();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
