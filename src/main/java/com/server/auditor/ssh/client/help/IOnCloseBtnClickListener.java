package com.server.auditor.ssh.client.help;

public interface IOnCloseBtnClickListener {
	/** the method handle event of the close button clicked */
	public void onCloseBtnClicked();
}
