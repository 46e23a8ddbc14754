package tv.altetra.abviewer.fragment;

/** Base of the sensor pages (linkage setting, sensor name edit): the same as the scene pages' base. */
public class WulianSensorBaseFragment extends WulianSenceBaseModeFragment {
}
