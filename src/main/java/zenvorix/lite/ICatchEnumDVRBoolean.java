package zenvorix.lite;

/**
 * Stored by ordinal in the ZenvoRix table, so reordering these constants changes what saved rows
 * mean.
 */
public enum ICatchEnumDVRBoolean 
{
	IC_TRUE,
	IC_FALSE,
	IC_FLAG1,
	IC_UNKNOWN
}
