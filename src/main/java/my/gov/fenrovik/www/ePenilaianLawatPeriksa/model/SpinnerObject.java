/*
 * Holds a spinner entry's label plus a string and an int value; toString returns only the label,
 * so adapters show it.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.model;

public class SpinnerObject {

	public String textDisplay = "";
	public String sValue = "";
	public int nValue = 0;

	public SpinnerObject(String lstextDisplay, String lsValue, Integer lnValue) {
		this.textDisplay = lstextDisplay;
		this.sValue = lsValue;
		this.nValue = lnValue;
	}
	
	@Override
	public String toString() {
		return textDisplay;
	}
	
}
