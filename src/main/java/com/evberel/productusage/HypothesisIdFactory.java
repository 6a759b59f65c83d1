/*
 * Assigns this installation one of a caller-supplied list of product hypothesis ids and keeps it
 * in the default shared preferences across runs. The constructor does all the work. It reads the
 * stored id, the stored product version, a license text and a tester flag, then picks where the id
 * comes from. It fills the fields either directly or through saveHypothesis. The getters only
 * report what the constructor decided.
 */
package com.evberel.productusage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evberel.signature_sdk.R;

import java.util.Random;

public class HypothesisIdFactory {
	private String productHypothesisId = null;
	private boolean tester = false;
	private String productVersion = null;
	private Context context;
	private SharedPreferences preferences;
	/**
	 * Set only by findProductHypothesisId, so it stays false when the id came from the license
	 * text or from preferences.
	 */
	private boolean newHypothesisFound = false;
	private boolean appUpdate = true;
	
	/**
	 * Priority order: an id matching the first dot segment of the stored license text, then a
	 * fresh random id for testers, then the stored id if the version is unchanged or differs only
	 * in its last segment, and otherwise a fresh random id.
	 */
	public HypothesisIdFactory(Context context, String productVersion, String[] possibleHypothesis){
		
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		String hypothesisId = preferences.getString(context.getResources().getString(R.string.pref_key_hypothesis_id), null);
		String version = preferences.getString(context.getResources().getString(R.string.pref_key_product_version), null);
		String licenseTxt = preferences.getString(context.getResources().getString(R.string.pref_key_hypothesis_licenseKey), null);
		boolean isTester = preferences.getBoolean(context.getResources().getString(R.string.pref_key_hypothesis_tester), false);
		
		boolean licenseTxtFound = false;
		String licenseHypothesisId = null;
		// True whenever any version was stored before, even an identical one, so it only separates
		// first runs from later ones; the initial true above is always overwritten here.
		appUpdate = version != null;
		
		if(licenseTxt != null && !licenseTxt.equals("")){
		
			// For license text "A.xyz" the first segment is "A"; for "." the split drops trailing
			// empty strings and returns an empty array, which the length check skips.
			String splittedLicTxt[] = licenseTxt.split("\\.");
			if(splittedLicTxt != null && splittedLicTxt.length > 0){
				licenseHypothesisId = splittedLicTxt[0];
				
				for(int i = 0; i < possibleHypothesis.length; i++){
					if(licenseHypothesisId.equals(possibleHypothesis[i])){
						licenseTxtFound = true;
						break;
					}
				}
				
			}
			
		}
		
		if(licenseTxtFound){
			
			// ueber Hypothese aus LizenzTxt
			saveHypothesis(licenseHypothesisId, true, productVersion);
			
		} else if (isTester) {
			
			// neue zufällige Hypothese
			findProductHypothesisId(productVersion, possibleHypothesis);
			
		} else {
			
			// A version without an id, or an id without a version, is treated as never assigned.
			if((version != null) && (hypothesisId != null)){
				
				//bereits zugewiesene Id daten vorhanden
				
				if(version.equals(productVersion)){
					
					// ProduktVersion ist die gleiche wie beim letzten check
					
					// Daten zwischenspeichern
					this.productHypothesisId = hypothesisId;
					this.tester = isTester;
					this.productVersion = version;
					
				} else {
					
					// ProduktVersion hat sich geändert -> haupt und subversion checken
					
					String [] oldVersionSplitted = version.split("\\.");
					String [] currentVersionSplitted = productVersion.split("\\.");
					
					boolean likeally = false;
					// Worked example: stored "1.2.3" against current "1.2.4" keeps the id, and
					// "1.3.0" differs at the second segment so a new id is drawn. "1.2" against
					// "1.2.0" differ in length and also draw a new id. Single-segment versions
					// such as "5" against "6" skip the loop and keep the id.
					if(currentVersionSplitted.length == oldVersionSplitted.length){
						
						// gleich viele versionstufen
						
						likeally = true;

						// bis auf die Bugfix Nummer alles vergleichen
						for(int i = 0; i < currentVersionSplitted.length-1; i++){
							if(!currentVersionSplitted[i].equals(oldVersionSplitted[i])){
								likeally = false;	
								break;
							}
						}
						
					} 
					
					if(!likeally){
						
						// neue Hauptversion -> zufallshypothese zuweisen
						findProductHypothesisId(productVersion, possibleHypothesis);
						
					} else {
						
						this.productHypothesisId = hypothesisId;
						this.tester = isTester;
						// Only the version key is rewritten here; the stored id and tester keys
						// keep their values.
						this.productVersion = productVersion;
						
						// neue version speichern
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString(this.context.getResources().getString(R.string.pref_key_product_version), productVersion);
						editor.commit();
					}
					
				} 
				
			} else {
				
				//noch nie zugewiesen 
				
				// neue zufallshypothese zuweisen
				findProductHypothesisId(productVersion, possibleHypothesis);
			}
		}
	}
	
	/**
	 * Draws a uniform index into possibleHypothesis, so an empty array makes Random.nextInt throw
	 * IllegalArgumentException. The id is saved with tester false.
	 */
	private String findProductHypothesisId(String productVersion, String possibleHypothesis[]){
		// generate random number
		Integer random = new Random().nextInt(possibleHypothesis.length);
		
		saveHypothesis(possibleHypothesis[random], false, productVersion);
		newHypothesisFound = true;
		return productHypothesisId;
	}
	
	public String getProductHypothesisId(){
		return productHypothesisId;
	}
	
	public boolean isNewHypothesisFound(){
		return newHypothesisFound;
	}
	
	public boolean isTester(){
		return tester;
	}
	
	public boolean isAppUpdate(){
		return appUpdate;
	}
	
	/**
	 * Sets the fields and all three preference keys in one synchronous commit, so the next
	 * construction reads back the same id, version and tester flag.
	 */
	private void saveHypothesis(String productHypothesisId, boolean tester, String productVersion){
		this.productHypothesisId = productHypothesisId;
		this.tester = tester;
		this.productVersion = productVersion;
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(context.getResources().getString(R.string.pref_key_hypothesis_id), productHypothesisId);
		editor.putString(context.getResources().getString(R.string.pref_key_product_version), productVersion);
		editor.putBoolean(context.getResources().getString(R.string.pref_key_hypothesis_tester), tester);
		editor.commit();
	}

}
