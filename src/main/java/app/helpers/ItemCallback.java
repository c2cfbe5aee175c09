/*
 * Gets the one Company chosen, through onItemSelected.
 */
package app.helpers;

import model.Company;

public interface ItemCallback {
    void onItemSelected(Company company);
}
