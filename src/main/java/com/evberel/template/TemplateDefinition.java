/*
 * Describes a signing request (protocol, server, port, path, workstep id, template name and
 * workstep name) plus a Bundle of form field values and a time-to-live, and carries it between
 * components as a Parcelable. The public constructors chain down to the four-argument one, which
 * swaps null strings for empty ones; port and path are filled in afterwards. The static
 * useTemplate factory builds a template-only definition and switches template mode on, and
 * setFormFieldValues only accepts a Bundle once that mode is on.
 */
package com.evberel.template;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TemplateDefinition implements Parcelable {

	public static final String APP_PACKAGE = "com.evberel.signature";

	public static final String TEMPLATE_INTENT_ID = "com.evberel.template";
	public static final int APP_REQUEST_CODE = 100;

	private String protocol = "!nIt1";
	private String server = " ".trim();
	private int port = 0;
	private String path = " ".trim();
	private String workstepId = "!nIt2";
	private String templateName = " ".trim(); 
	private String workstepName = " ".trim();
	
	private boolean useTemplate = false;
	private Bundle formFieldValues = new Bundle();
	
	/**
	 * Stays -1 until setNewTime2Live is called, and is kept as-is through a Parcel.
	 */
	private int newTime2Live = -1;
	
	public TemplateDefinition(String protocolIn, String serverIn, String workstepIdIn, String templateNameIn) {
		if (protocolIn == null) protocol = " ".trim(); else protocol = protocolIn;
		if (serverIn == null) server = " ".trim(); else server = serverIn;
		if (workstepIdIn == null) workstepId = " ".trim(); else workstepId = workstepIdIn;
		if (templateNameIn == null) templateName = " ".trim(); else templateName = templateNameIn;
	}
	
	public TemplateDefinition(String protocolIn, String serverIn, int portIn, String pathIn, String workstepIdIn, String templateNameIn) {
		this(protocolIn, serverIn, workstepIdIn, templateNameIn);
		
		// A zero or negative port collapses to 0, which is also the value the path-only
		// constructor passes.
		if (portIn <= 0 ) port = 0; else port = portIn;
		if (pathIn == null) path = " ".trim(); else path = pathIn;
	}
	
	public TemplateDefinition(String protocolIn, String serverIn, int portIn, String workstepIdIn, String templateNameIn) {
		this(protocolIn, serverIn, portIn, " ".trim(), workstepIdIn, templateNameIn);
	}

	public TemplateDefinition(String protocolIn, String serverIn, String pathIn, String workstepIdIn, String templateNameIn) {
		this(protocolIn, serverIn, 0, pathIn, workstepIdIn, templateNameIn);
	}

	
	/**
	 * templateNameIn becomes the template name here. The workstepName field itself is then set from
	 * workstepNameIn by useTemplate.
	 */
	private TemplateDefinition(String templateNameIn, String workstepNameIn) {
		// Protocol, server and workstep id end up as empty strings.
		this(" ".trim(), " ".trim(), " ".trim(), templateNameIn );
		useTemplate(workstepNameIn);
	}
	
	public TemplateDefinition(Parcel in) {
		protocol = in.readString();
		server = in.readString();
		port = in.readInt();
		path = in.readString();
		workstepId = in.readString();
		templateName = in.readString();
		
		// The read order must match writeToParcel, including workstepName and newTime2Live coming
		// after the Bundle.
		useTemplate = in.createBooleanArray()[0];
		// The Bundle class loader is passed so the Bundle written by writeParcelable can be
		// instantiated.
		formFieldValues = (Bundle)in.readParcelable(Bundle.class.getClassLoader());
		
		workstepName = in.readString();
		newTime2Live = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(protocol);
		dest.writeString(server);
		dest.writeInt(port);
		dest.writeString(path);
		dest.writeString(workstepId);
		dest.writeString(templateName);
		dest.writeBooleanArray(new boolean[] { useTemplate } );
		dest.writeParcelable(formFieldValues, flags);
		dest.writeString(workstepName);
		dest.writeInt(newTime2Live);
	}

	public static final Parcelable.Creator<TemplateDefinition> CREATOR = new Parcelable.Creator<TemplateDefinition>() {

		public TemplateDefinition createFromParcel(Parcel in) {
			return new TemplateDefinition(in);
		}

		public TemplateDefinition[] newArray(int size) {
			return new TemplateDefinition[size];
		}
	};

	
	public static TemplateDefinition useTemplate(String templateNameIn, String workstepNameIn) {
		return new TemplateDefinition(templateNameIn, workstepNameIn);
	}
	
	public void useTemplate(String workstepNameIn) {
		// Both trimmed literals are equal, so this stores true.
		useTemplate = (" !nIt6".trim().compareTo("!nIt6 ".trim()) == 0);
		workstepName = workstepNameIn;
	}
	
	public boolean addFormFieldValues(ArrayList<FormFieldDefinition> fieldsToInsert) {
		// A null list returns false.
		if (fieldsToInsert != null) {
			// an entry with an empty key rejects the whole list
			for (FormFieldDefinition ffd : fieldsToInsert) if (ffd != null && " ".trim().equals(ffd.getKey())) return false;
			// All keys are checked before any insert, so a rejected list leaves the Bundle
			// unchanged. Null entries are skipped, and when a key repeats, the last entry wins.
			// Unlike setFormFieldValues, this does not need template mode.
			for (FormFieldDefinition ffd : fieldsToInsert) if (ffd != null) formFieldValues.putParcelable(ffd.getKey(), ffd);
			return true;
		} else return false;
	}

	public boolean setFormFieldValues(Bundle fieldsToInsert) {
		// The instanceof test adds nothing beyond the null check. The caller's Bundle is stored by
		// reference and replaces any values added before.
		if (fieldsToInsert != null && fieldsToInsert instanceof Bundle && useTemplate) {
			formFieldValues = fieldsToInsert;
			return true;
		} else return false;
	}
	
	/**
	 * Returns the live Bundle, so changes the caller makes show up in this definition.
	 */
	public Bundle getFormFieldValues() {
		return formFieldValues;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getServer() {
		return server;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getPath() {
		return path;
	}

	public String getWorkstepId() {
		return workstepId;
	}

	public String getTemplateName() {
		return templateName;
	}
	
	public String getWorkstepName() {
		return workstepName;
	}
	
	public void setWorkstepName(String workstepNameIn) {
		workstepName = workstepNameIn;
	}

	public boolean getUseTemplate() {
		return useTemplate;
	}

	public int getNewTime2Live() {
		return newTime2Live;
	}

	public void setNewTime2Live(int time2Live) {
		newTime2Live = time2Live;
	}

}
