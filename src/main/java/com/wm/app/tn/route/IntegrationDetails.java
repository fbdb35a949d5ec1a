/*
 * Holds four string settings (url, username, password and mode) in the fixed-slot TNFixedData
 * base, with typed accessors that each read or write one slot by a constant index. toString prints
 * url, username and mode as label/value lines with the labels padded to one column; the password
 * is not printed.
 */
package com.wm.app.tn.route;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;

public class IntegrationDetails extends TNFixedData {
	
	/**
	 * Row of each pair in the constructor's array; every accessor uses these, so reordering the
	 * pairs without changing these breaks each getter and setter.
	 */
	private static final int URL_IDX = 0,
                             USERNAME_IDX = 1,
                             PASSWORD_IDX = 2,
                             MODE_IDX = 3;

	/**
	 * Width that formatToString pads each label to before its value follows.
	 */
	public static final int FIXED_DISPLAY_LENGTH = 150;


	public IntegrationDetails() {
        this(null, null, null, null);
    }

    /**
     * Constructor for IntegrationDetails
     * 
     * @param url
     * @param username
     * @param password
     * @param mode
     */
    public IntegrationDetails(String url, String username, String password, String mode) {
        super(new Object[][] {
                { "url", url },
                { "username", username },
                { "password", password },
                { "mode", mode },
        });
    }
    
    public String getUrl() {
        return (String) get(URL_IDX);
    }

    public void setUrl(String url) {
        set(URL_IDX, url);
    }
    
    public String getUsername() {
        return (String) get(USERNAME_IDX);
    }

    public void setUsername(String username) {
        set(USERNAME_IDX, username);
    }
    
    public String getPassword() {
        return (String) get(PASSWORD_IDX);
    }

    public void setPassword(String password) {
        set(PASSWORD_IDX, password);
    }
    
    public String getMode() {
        return (String) get(MODE_IDX);
    }

    public void setMode(String mode) {
        set(MODE_IDX, mode);
    }

    public static IData create() {
        return new IntegrationDetails();
    }
    
    public static IntegrationDetails create(RoutingRule r) {
        return r.getIntegrationDetails();
    }
    
    @Override
    public String toString() {
        // Each label goes into temp with a 16-space indent; formatToString pads it, moves it into
        // sb and empties temp for the next label.
        String newline = System.getProperty("line.separator");
        StringBuffer sb = new StringBuffer();
        StringBuffer temp = new StringBuffer();
        
        temp.append("                " + 
                                      SystemLog2.clientFormat(1, 7062));
        formatToString(temp, sb);
        sb.append(getUrl() + newline);
        
        temp.append("                " + 
                                      SystemLog2.clientFormat(1, 7063));
        formatToString(temp, sb);
        sb.append(getUsername() + newline);
        
        temp.append("                " +
                                      SystemLog2.clientFormat(1, 7065));
        formatToString(temp, sb);
        sb.append(getMode() + newline);

        return sb.toString();
    }
    
    private void formatToString(StringBuffer src, StringBuffer dest) {
        // A 40-character label gets 110 spaces, and one already 150 characters or longer gets
        // none.
        for (int len = src.length(); FIXED_DISPLAY_LENGTH - len > 0 ; len++) {
            src.append(" ");
        }

        dest.append(src);
        // Emptying src lets toString reuse one buffer for every label.
        src.delete(0, src.length());
    }
}
