/*
 * Change callback that receives an untyped message object; because it extends Serializable,
 * implementations can be serialized.
 */
package cn.com.welnelio.merchant.observer;

import java.io.Serializable;

public interface Observer extends Serializable {

	public void notifyChanged(Object messageObj);

}
