/*
 * A plain error record with public fields; next starts as the record itself, so following next
 * never reaches null.
 */
package activation;

/**
 * One recorded error: shown in the failure dialog and written into the support mail.
 * Writers hop along next (info.next.next ...), so next refers to the entry itself.
 */
public class ExtraInfo {
	public int code;
	public String message;
	public boolean failed;
	public ExtraInfo next = this;
}
