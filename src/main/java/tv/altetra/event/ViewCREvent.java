/*
 * Carries one device together with a list of its associations, as handed in by the caller.
 */
package tv.altetra.event;

import java.util.ArrayList;

import tv.altetra.abviewer.object.AlteTraCRAssociation;
import tv.altetra.abviewer.object.AlteTraCRdevice;

public class ViewCREvent {

	private AlteTraCRdevice mSRdevice;
	private ArrayList<AlteTraCRAssociation> mSRList;

	public ViewCREvent(AlteTraCRdevice SRdevice, ArrayList<AlteTraCRAssociation> SRList) {
		mSRdevice = new AlteTraCRdevice();
		mSRList = new ArrayList<AlteTraCRAssociation>();
		// The getters return exactly the objects passed in, which may be null; the list is shared
		// with the caller rather than copied.
		mSRdevice=SRdevice;
		mSRList=SRList;
	}

	public AlteTraCRdevice getSRdevice() {
		return mSRdevice;
	}
	
	public ArrayList<AlteTraCRAssociation> getSRAssociationList() {
		return mSRList;
	}
}
