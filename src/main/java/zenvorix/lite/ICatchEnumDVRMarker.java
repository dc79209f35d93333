/*
 * Lists three marker states: none, red mark and green mark.
 */
package zenvorix.lite;

public enum ICatchEnumDVRMarker 
{
	IC_NONE,
	IC_RED_MARK,
	IC_GREEN_MARK
}
