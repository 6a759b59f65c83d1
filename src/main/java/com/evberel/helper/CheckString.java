package com.evberel.helper;

import android.os.Bundle;
import android.util.Log;

import org.jdom2.Verifier;

public final class CheckString {

	// Defaultwerte fuer url-splittung
	public final static String BUNDLE_KEY_PATH = "path";
	public final static String BUNDLE_KEY_SERVER = "server";
	public final static String BUNDLE_KEY_PORT = "port";
	public final static String BUNDLE_KEY_PROTOCOL = "protocol";
	
	// replaced characters in filenames for constructing attachment name
	public final static String regex4InvalidFilenameChars = "[^A-Z a-z0-9._-]";
	
	private boolean invalidCharsFound = false;
	
	public final boolean hasInvalidCharactersFound(){
		return this.invalidCharsFound;
	}
	
	public final String replaceInvalidFilenameString(String originalFilename){       
        String sFilename = originalFilename;
        // The flag is reset on each call and reflects only the latest one.
        this.invalidCharsFound = false;
                
        if (originalFilename.matches(".*"+CheckString.regex4InvalidFilenameChars +".*")) {
        	sFilename = originalFilename.replaceAll(CheckString.regex4InvalidFilenameChars,"");
        	// If every character was removed, "document.pdf" is used. Example: "Vertrag ä.pdf"
        	// becomes "Vertrag .pdf".
        	if (sFilename == null || sFilename.equals("")) {
        		sFilename = "document.pdf";
        	}
        	this.invalidCharsFound = true;
        }

        return sFilename;
	}
	
	public static boolean check4UnusableAttachmentFilename(String filename){
		// Null, "false" and "RAW" in any case count as unusable.
		return ((filename == null || filename.equalsIgnoreCase("false") || filename.equalsIgnoreCase("RAW")) ? true : false);
	}
	
	public static boolean compareServerFromUrls(String url1, String url2){
		boolean isServerEqual = false;
		String server1 = null; 
		String server2 = null;
		if(url1 == null || url2 == null)
			return false;
		String[] split1 = url1.split(":");
		String[] split2 = url2.split(":");
		if(split1 != null && split1.length > 1){
			String[] server1Split = split1[1].split("/");
			if(server1Split != null && server1Split.length > 2){
				server1 = server1Split[2];
			}
		}
		if(split2 != null && split2.length > 1){
			String[] server2Split = split2[1].split("/");
			if(server2Split != null && server2Split.length > 2){
				server2 = server2Split[2];
			}
		}
		if(server2 != null && !server2.equalsIgnoreCase("") && server1 != null && !server1.equalsIgnoreCase("")){
			if(server2.equalsIgnoreCase(server1)){
				isServerEqual = true;
			}
		}
		return isServerEqual;
	}
	
	/**
	 * Methode checkt, ob das Attribut LengthMin gesetzt und die uebergebene
	 * Variable sie unterschreitet; in diesem Fall wird die Variable mit Punkten
	 * aufgefuellt, bis sie wenigstens die Laenge besitzt
	 * 
	 * @param v_strAttributeValue
	 *            Wert, der ggf. mit Punkten aufgefuellt werden soll
	 * @param iLengthMin
	 *            Minimale Laenge von v_strAttributeValue
	 * 
	 * @return String: v_strAttributeValue mit Mindestlaenge iLengthMin
	 */
	public static String check4MinimumLength(String v_strAttributeValue,
			int iLengthMin) {
		String tmpAttributeValue = null;
		
		if (v_strAttributeValue != null) {
			tmpAttributeValue = v_strAttributeValue;
			// Pads with dots up to the minimum. Example: "ab" with 5 gives "ab...". Null stays
			// null, and longer values are unchanged.
			if (tmpAttributeValue.length() < iLengthMin) {
				while (tmpAttributeValue.length() < iLengthMin) {
					tmpAttributeValue += ".";
				}
			}			
		}
		return tmpAttributeValue;
	}

	
	/** create their URL (First part) */
	public static String createUrlPre(String protocol, String server, int port, String path) {
		String sURL = null;
		
		// A null or empty server gives null.
		if (server != null && !server.equals("")) {
			// A null or empty protocol is replaced by a built-in default.
			if (protocol == null || protocol.length() == 0)
			{
				// default protocol, built from an encoded byte sequence
				final int offset=4;
				byte[] bValues=new byte[] {(byte)0x54,(byte)0xF6,(byte)0x20,(byte)0x44,(byte)0xF8,(byte)0x04,(byte)0x08};
				byte[] result=new byte[4];
				int value='h';				
				for(int i=0;i<4;i++)
				{				
					result[i]=(byte)value;
					if (i==3) {
						protocol= new String(result,0).intern();
						break;
					}
					value = value - bValues[offset+i] + offset;
				}
			}
			String additionalPath = "";
			if(path != null) {
				additionalPath = path;
			}
			sURL = protocol + "://";		
			sURL += server;
			// Port not positive = no port in url
			sURL += (port > 0) ? (":" + String.valueOf(port)) : "";
			sURL += additionalPath;
			sURL += "/WorkstepController.";
		}
		
		return sURL;
	}

	/**
	 * Aufteilung der uebergebenen URL in ihre Bestandteile
	 * 
	 * @param strUrlPre dazu zu verarbeitende URL
	 * @param strCESUrl sharedPref CESUrl (Sicherheitshalber wieder einbeziehen)
	 * @return Bundle mit splitteingangsvalues (value leer, wenn kein Wert verfuegbar)
	 */
	public static Bundle splitUrlPre(String strUrlPre, String strCESUrl) {
		String server = "";
		String path = "";
		String port = "";
		String sProtokol = "";

		// Null input gives null, not an empty bundle. strCESUrl is split unconditionally, so it
		// must be non-null.
		if (strUrlPre == null) {
			return null;
		} else {
			String[] split = strUrlPre.split("/");
			String[] cessplit = strCESUrl.split("/");
			
			if (split != null) {
				// Protokoll
				sProtokol = split.length > 0 ? split[0] : cessplit[0];
				sProtokol = sProtokol.split(":")[0];
				
				// Server mit evtl. mitgefuehrtem Port
				if (split.length > 2) {
					String[] temp = split[2].split(":");
					if(temp != null && temp.length > 0) {
						server = temp[0];
						// Arrived value conform - Server and Port 
						port = temp.length > 1 ? temp[1] : "";
					} else {
						// Arrived value non conform - no Server/Port indicated
						server = cessplit[2]; // CESServer  
						port = "";
					}
				} else {
					// no Rest of Server url indicated
					server = cessplit[2]; // CESServer
					port = "";
				}
				
				// Pfad
				if (split.length > 4) {
					for (int i = 3; i < split.length - 1; i++) {
						path += "/" + split[i];
					}
				} else if(split.length <= 0 && cessplit.length > 3) {
					path = cessplit[3];
				}
				
			}
			Bundle bundle = new Bundle();
			bundle.putString(BUNDLE_KEY_PATH, path);
			bundle.putString(BUNDLE_KEY_SERVER, server);
			bundle.putString(BUNDLE_KEY_PORT, port);
			bundle.putString(BUNDLE_KEY_PROTOCOL, sProtokol);
			return bundle;
		}
	}
		
	  /**
     * CheckCharacters
     * This method replaces all invalid XML character with whitespaces.
     * 
     * @return String
     */
    public static String check4XMLCharacters(String rawData)
    {
        String checkedData = null;
        String invalidToken = Verifier.checkCharacterData(rawData);
        
        if (invalidToken == null) {
            checkedData = rawData;
        } else {

            // Only if there are invalid xml characters found,
            // the string ist converted to a character array and iterated over the characters.
            char[] tmpChars = rawData.toCharArray();
            for (int charpos = 0; charpos < tmpChars.length; charpos++) {
                if (Character.isHighSurrogate(tmpChars[charpos]) && charpos + 1 < tmpChars.length
                        && Character.isLowSurrogate(tmpChars[charpos + 1])) {
                    charpos++;
                    continue;
                }
                if (!Verifier.isXMLCharacter(tmpChars[charpos])) {
                    Log.w("Significant", "invalid XML character " + tmpChars[charpos] + " gefunden!");
                    // Invalid characters become spaces, so the string length is unchanged.
                    tmpChars[charpos] = (char) 0x20;
                }
            }
            checkedData = String.valueOf(tmpChars);
        }
        
        return checkedData;
    }
	
}
