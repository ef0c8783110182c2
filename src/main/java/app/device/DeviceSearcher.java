/*
 * Contract for device discovery that reports each found device and each status change through a
 * callback.
 */
package app.device;

public interface DeviceSearcher
{
    public interface SearchCallback
    {
        public void onDeviceFound(DeviceInfo deviceInfo);
        public void onSearchStatus(int searchStatus);
    }

    public int startSearch(SearchCallback callback);
    public int stopSearch();
}
