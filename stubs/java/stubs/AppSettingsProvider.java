/*
 * Stand-in for the Facebook proxy app's app-settings provider
 * (com.sonyericsson.facebook.proxylogin.appsettingsprovider): its app_setting table of
 * package_name, setting_id and value, to query, insert and update.
 */
package stubs;

public class AppSettingsProvider extends SQLiteProvider {

    @Override
    String[] schema() {
        return new String[] {
            "CREATE TABLE app_setting (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT,"
                    + " setting_id TEXT, value INTEGER)"
        };
    }
}
