/*
 * Holds one split-test result: a hash, push text that is URL-decoded as UTF-8, and content.
 */
package com.pribelix.android.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OLSplitTestReturnObject {
	
	private String phash = "";
	private String pushText = "";
	private String content = "";
	
	
	public OLSplitTestReturnObject( final String phashValue,final String pushTextValue,final String contentValue ) {
		this.phash = phashValue;
		
        try {
            // A malformed escape such as "%zz" throws IllegalArgumentException; the error is
            // logged and pushText keeps its empty default.
            this.pushText = URLDecoder.decode(pushTextValue , "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
            Logger.getLogger(OLSplitTestReturnObject.class.getName()).log(Level.SEVERE, null, ex);
        }
		
		this.content = contentValue;

	}
	
	
	public String getPhash() {
		return phash;
	}
	
	public String getPushText(){
		return pushText;
	}

}
