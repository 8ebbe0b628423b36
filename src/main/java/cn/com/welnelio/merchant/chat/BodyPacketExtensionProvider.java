/*
 * Turns a received bodyAttr element back into a BodyExtensionElement by pulling parser events
 * until the closing bodyAttr tag. Each recognised child start tag has its text read with nextText
 * and stored in the matching field, and unknown tags are skipped. Every event is also written to
 * the Android debug log.
 */
package cn.com.welnelio.merchant.chat;

import android.util.Log;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class BodyPacketExtensionProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		final String SMACK = "Smack_Activity_Log";
		// Starts empty, so any child that is absent from the XML stays null, or 0 for type.
		BodyExtensionElement messageEvent = new BodyExtensionElement();
		boolean done = false;
	    while (!done) {
	        // Advances past the opening bodyAttr tag, which the caller has already consumed, and
	        // then through each child event in turn.
	        int eventType = parser.next();
	        Log.d(SMACK, parser.getName()+"=======");
	        Log.d(SMACK, eventType+"=======");
	        Log.d(SMACK, parser.getText()+"=======");
	         if (eventType == XmlPullParser.START_TAG) {
	             if (null!=messageEvent) {
	                 // Child names are compared ignoring case, so <TYPE> matches just as <type>
	                 // does.
	                 if(BodyExtensionElement.TYPE_ELEMENT.equalsIgnoreCase(parser.getName())){
	                    try {
	                        // A type that is not numeric, such as "abc", is caught and logged, and
	                        // type keeps its previous value of 0.
	                        messageEvent.setType(Integer.parseInt(parser.nextText()));
	                    } catch (NumberFormatException e) {
	                        e.printStackTrace();
	                    }    
	                } 
	                 else if (BodyExtensionElement.REMARK_ELEMENT
							.equalsIgnoreCase(parser.getName())) {
						messageEvent.setRemark(parser.nextText());
					} else if (BodyExtensionElement.HEAD_PHOTO_URL
							.equalsIgnoreCase(parser.getName())) {
						messageEvent.setPhotoUrl(parser.nextText());
					} else if (BodyExtensionElement.USER_NAME
							.equalsIgnoreCase(parser.getName())) {
						messageEvent.setUserName(parser.nextText());
					} else if (BodyExtensionElement.SHOP_NAME
							.equalsIgnoreCase(parser.getName())) {
						messageEvent.setShopName(parser.nextText());
					}
	            }
	        }
	        else if (eventType == XmlPullParser.END_TAG) {
	            // This comparison is case-sensitive and is the only exit from the loop, so the
	            // closing tag must be exactly bodyAttr.
	            if (BodyExtensionElement.ELEMENT.equals(parser.getName())) {
	               done = true;
	            }
	        }
	    }		
		return messageEvent;
	}

}
