/*
 * Holds a start and an end AlteTraTime and formats them as the two times joined by a hyphen.
 */
package tv.altetra.abviewer.object;

public class AlteTraDuration
{
	private AlteTraTime start;
	private AlteTraTime end;
	
	public AlteTraDuration(AlteTraTime s, AlteTraTime e)
	{
		start=s;
		end=e;
	}
	
	public void setStartTime(AlteTraTime s)
	{
		start=s;
	}
	
	public void setEndTime(AlteTraTime e)
	{
		end=e;
	}
	
	public AlteTraTime getStartTime()
	{
		return start;
	}
	
	public AlteTraTime getEndTime()
	{
		return end;
	}
	
	public String format()
	{
		StringBuilder sb = new StringBuilder();
		// Both times must be set; a null start or end makes this throw.
		sb.append(start.format())
		  .append("-")
		  .append(end.format());
		return sb.toString();
	}
}
