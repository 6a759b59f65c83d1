package com.evberel.signature;

/**
 * holds the "String Signature" and the packing-method/count of packets<br>
 * used for transport to the upper layer of the SDK
 */
public class PackedSignatureData
{

	/**
	 * The packed signature
	 */
	private String signatureAsString = "";
	/**
	 * the method
	 */
	private int packingMethod;
	/**
	 * the amount
	 */
	private int nrOfPackets;

	/**
	 * Returns the internal packed String
	 * 
	 * @return the packed String
	 */
	public String getSignatureAsString()
	{
		// This is an empty string, not null, until a setter replaces it.
		return signatureAsString;
	}

	/**
	 * sets the internal packed String
	 * 
	 * @param packedString
	 *        the packed string
	 */
	public void setSignatureAsString(String packedString)
	{
		// Nothing ties this string to the packet count or packing method; each value is set on its
		// own.
		signatureAsString = packedString;
	}

	/**
	 * returns the packing method.
	 * 
	 * @return the packing method
	 */
	public int getPackingMethode()
	{
		return packingMethod;
	}

	/**
	 * sets the packing method for information purpose
	 * 
	 * @param packMethod
	 *        the packing method
	 */
	public void setPackingMethode(int packMethod)
	{
		// Stored as given with no range check.
		packingMethod = packMethod;
	}

	/**
	 * returns the number of packets corresponding to the packed string
	 * 
	 * @return the number of packets
	 */
	public int getNrOfPackets()
	{
		return nrOfPackets;
	}

	/**
	 * sets the number of packets for information purpose
	 * 
	 * @param nr
	 *        the number of packets
	 */
	public void setNrOfPackets(int nr)
	{
		nrOfPackets = nr;
	}

}
