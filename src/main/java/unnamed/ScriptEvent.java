/*
 * Data record for one event: a time offset, a kind, three parameters and an active flag.
 */
package unnamed;

public final class ScriptEvent 
{
	short timeOffset;
	byte  kind;
	int   param1;
	int   param2;
	int   param3;
	boolean active;
}
