/*
 * Declares a single callback for showing a dialog.
 */
package cn.com.welnelio.merchant;

public interface ShowDialogInterface{
	public void showMyDialog();

}
