/*
 * Callback interface with a single hook for add-button clicks.
 */
package droid.juning.li.transport.fragment;

public interface IFragmentEvent {
    void onAddButtonClicked();
}
