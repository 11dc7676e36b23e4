/*
 * StopViewModel whose loadStop does nothing, so items and loadingState keep their values.
 */
package ua.in.citybus.networking;

import ua.in.citybus.model.Stop;

public class DefaultStopViewModel extends StopViewModel {

	@Override
	public void loadStop(Stop stop) {}
}
