package unnamed;
public class SettingsScreen extends Screen { protected void onBuild(int i, Object o){} protected void onDispose(int i){} public String getTitle(){return "";} public int getMode(){return 0;} public void onCommand(int c){} static void discardChanges(SettingsScreen s){} static void saveChanges(SettingsScreen s){} }
