package unnamed;
public class ContactListModel extends BaseRecordStore { public ContactListModel(RecordIndex r){super(r);} public Item2 load(ImStatusCodes o){return null;} public Object getValue(int i){return null;} public void setContactType(byte b){} public void setGroupIcon(int i){} public void setEmptyMessage(String s){} public void setProvider(SearchBox b){} }
