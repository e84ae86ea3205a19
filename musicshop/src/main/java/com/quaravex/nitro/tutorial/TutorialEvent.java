/*
 * Mutable event carrying the list of tutorial element maps to show, in the same HashMap form that
 * TutorialDialogFragment takes. The list is held by reference and can be replaced through
 * setTutorialsToShow.
 */
package com.quaravex.nitro.tutorial;

import java.util.ArrayList;
import java.util.HashMap;

public class TutorialEvent {

    private ArrayList<HashMap<String, Object>> mTutorialsToShow;

    public TutorialEvent(ArrayList<HashMap<String, Object>> tutorialsToShow) {
        mTutorialsToShow = tutorialsToShow;
    }

    public ArrayList<HashMap<String, Object>> getTutorialsToShow() {
        return mTutorialsToShow;
    }

    public void setTutorialsToShow(ArrayList<HashMap<String, Object>> tutorialsToShow) {
        mTutorialsToShow = tutorialsToShow;
    }

}
