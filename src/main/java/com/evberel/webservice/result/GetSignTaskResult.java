/*
 * Turns a sign-task SOAP response into plain fields, parsed entirely in the constructor; the
 * getters only read what it stored. The Success flag picks one of two groups: on success the task
 * state and creation ticks are read, and for an Active task with a description (when the caller
 * asks for it) the texts, certificate, background image, signing area and binding XML are read
 * too; on failure only the error code and message are filled. Any field the chosen path does not
 * reach keeps its Java default (null, false or 0).
 */
package com.evberel.webservice.result;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class GetSignTaskResult extends AbstractWebServiceResult
{
  /**
   * Constant names must match the server's TaskState text exactly, including case, because the
   * constructor uses valueOf; an unknown value throws IllegalArgumentException.
   */
  public enum TaskState
  {
    Deleted,
    Active,
    InactiveAccepted,
    InactiveRejected,
    InactiveUndefined
  }
  private boolean success;
  private boolean hasDescription;
  private TaskState taskState;
  private HashMap<String, String> texts;
  private String biometricEncryptionCertificate;
  private String signingBackgroundImage;
  /**
   * Always four entries once filled, in the order X, Y, Width, Height, so index 0 is X and index 3
   * is Height.
   */
  private ArrayList<Float> signingAreaInPixelsFromUpperLeft;
  private String bindingXml;
  private long creationTicks;
  private String errorCode, errorMessage;

  /**
   * Passing getTaskDescription as false skips the whole description block even when the server
   * offers one; hasDescription still reports what the server said.
   */
  public GetSignTaskResult(SoapObject response, boolean getTaskDescription)
  {
    SoapObject signTaskResult = (SoapObject) response.getProperty("GetSignTask_V1Result");

    // parseBoolean is true only for "true" in any letter case; any other text, such as "1", counts
    // as failure and leads into the error branch.
    success = Boolean.parseBoolean(signTaskResult.getPrimitivePropertySafelyAsString("Success"));
    if (success)
    {
      SoapObject result = (SoapObject) signTaskResult.getProperty("Result");

      // get task state
      this.taskState = TaskState.valueOf(result.getPrimitivePropertySafelyAsString("TaskState"));

      // load TaskDescription if property HasDescription is set as well as getTaskDescription is true
      if (this.taskState == TaskState.Active)
      {
        // Read only for Active tasks, so for every other state hasDescription stays false.
        this.hasDescription = Boolean.parseBoolean(result.getPrimitivePropertySafelyAsString("HasDescription"));
        if (this.hasDescription && getTaskDescription)
        {
          SoapObject description = (SoapObject) result.getProperty("Description");

          // get all text items
          SoapObject xmlTexts = (SoapObject) description.getProperty("Texts");
          this.texts = new HashMap<String, String>();
          // Captions become map keys, so if two items share a caption the later one replaces the
          // earlier.
          for (int i = 0; i < xmlTexts.getPropertyCount(); i++)
          {
            SoapObject text = (SoapObject) xmlTexts.getProperty(i);
            this.texts.put(
                text.getPrimitivePropertySafelyAsString("Caption"),
                text.getPrimitivePropertySafelyAsString("Text"));
          }

          // get BiometricEncryptionCertificate
          this.biometricEncryptionCertificate = description.getPrimitivePropertySafelyAsString("BiometricEncryptionCertificate");

          // get SigningBackgroundImage
          this.signingBackgroundImage = description.getPrimitivePropertySafelyAsString("SigningBackgroundImage");

          // get SigningAreaInPixelsFromUpperLeft
          SoapObject xmlSigningAreaInPixelsFromUpperLeft = (SoapObject) description.getProperty("SigningAreaInPixelsFromUpperLeft");
          // The four add calls must stay in this order because callers read the list by position.
          this.signingAreaInPixelsFromUpperLeft = new ArrayList<Float>();
          this.signingAreaInPixelsFromUpperLeft.add(Float.valueOf(xmlSigningAreaInPixelsFromUpperLeft.getPrimitivePropertySafelyAsString("X")));
          this.signingAreaInPixelsFromUpperLeft.add(Float.valueOf(xmlSigningAreaInPixelsFromUpperLeft.getPrimitivePropertySafelyAsString("Y")));
          this.signingAreaInPixelsFromUpperLeft.add(Float.valueOf(xmlSigningAreaInPixelsFromUpperLeft.getPrimitivePropertySafelyAsString("Width")));
          this.signingAreaInPixelsFromUpperLeft.add(Float.valueOf(xmlSigningAreaInPixelsFromUpperLeft.getPrimitivePropertySafelyAsString("Height")));

          // get BindingXml
          this.bindingXml = description.getPrimitivePropertySafelyAsString("BindingXml");
          // Only XML containing HashBinding is changed, and only an exact match of this
          // declaration with its trailing newline is removed; a declaration with other attributes
          // or line endings is left in place.
          if (this.bindingXml.contains("HashBinding"))
          {
            // remove <?xml version="1.0" encoding="UTF-8" standalone="no"?>
            this.bindingXml = this.bindingXml.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n", "");
          }
        }
      }
      // CreationTicks (creation date and time of the task)
      this.creationTicks = Long.parseLong(result.getPrimitivePropertySafelyAsString("CreationTicks"));
    }
    else
    {
      // Reached for every unsuccessful response, so taskState stays null and creationTicks stays
      // 0.
      SoapObject error = (SoapObject) signTaskResult.getProperty("Error");
      this.errorCode = error.getPrimitivePropertySafelyAsString("Code");
      this.errorMessage = error.getPrimitivePropertySafelyAsString("Message");
    }
  }

  public boolean hasDescription()
  {
    return hasDescription;
  }

  public boolean isSuccess()
  {
    return success;
  }

  public String getErrorCode()
  {
    return errorCode;
  }

  public String getErrorMessage()
  {
    return errorMessage;
  }

  public TaskState getTaskState()
  {
    return taskState;
  }

  /**
   * Null unless the description was parsed, which needs success, an Active task, HasDescription
   * true and getTaskDescription true.
   */
  public HashMap<String, String> getTexts()
  {
    return texts;
  }

  public String getBiometricEncryptionCertificate()
  {
    return biometricEncryptionCertificate;
  }

  public String getSigningBackgroundImage()
  {
    return signingBackgroundImage;
  }

  public ArrayList<Float> getSigningAreaInPixelsFromUpperLeft()
  {
    return signingAreaInPixelsFromUpperLeft;
  }

  public String getBindingXml()
  {
    return bindingXml;
  }

  /**
   * Set for every successful response whatever the task state; 0 after a failure.
   */
  public long getCreationTicks()
  {
    return creationTicks;
  }
}
