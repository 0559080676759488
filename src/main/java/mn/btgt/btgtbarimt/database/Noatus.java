/*
 * Holds one bill in the shape BarimtDB stores in the noatus table: text for the receipt parts and
 * identifiers, doubles for the amount and its two tax parts, an int key and a boxed save time.
 * BarimtDB copies these fields to columns of the same name in addNoatusMultiple and
 * updateNoatusOffline, and getNoatus fills only part of them back. Apart from get_GrandTotal, the
 * class has only getters and setters.
 */
package mn.btgt.btgtbarimt.database;

public class Noatus {

    String _code;
    String _rd;
    String _title;
    String _ddtd;
    String _datex;
    /**
     * _qr2, _head2 and _foot2 have no noatus column and are not written to the table by BarimtDB.
     */
    String _qr2;
    String _head2;
    String _foot2;
    String _loto;
    String _phone;
    String _qrdata;
    String _padaan_head;
    String _padaan_rows;
    String _padaan_foot;
    double _total;

    double _qty;
    double _noat;
    double _nhat;
    String _value;
    /**
     * _key is stored in the random_key column and sent as random_key in the offline JSON.
     */
    int _key;

    //save offline bill fields
    Long _saveDate;

    public double get_total() {
        return _total;
    }

    public void set_total(double _total) {
        this._total = _total;
    }

    public String get_padaan_head() {
        return _padaan_head;
    }

    public void set_padaan_head(String _padaan_head) {
        this._padaan_head = _padaan_head;
    }

    public String get_qrdata() {
        return _qrdata;
    }

    public void set_qrdata(String _qrdata) {
        this._qrdata = _qrdata;
    }

    public String get_title() {
        return _title;
    }

    public void set_title(String _title) {
        this._title = _title;
    }

    public String get_ddtd() {
        return _ddtd;
    }

    public void set_ddtd(String _ddtd) {
        this._ddtd = _ddtd;
    }

    public String get_padaan_rows() {
        return _padaan_rows;
    }

    public void set_padaan_rows(String _padaan_rows) {
        this._padaan_rows = _padaan_rows;
    }

    public String get_padaan_foot() {
        return _padaan_foot;
    }

    public void set_padaan_foot(String _padaan_foot) {
        this._padaan_foot = _padaan_foot;
    }

    public String get_loto() {
        return _loto;
    }

    public void set_loto(String _loto) {
        this._loto = _loto;
    }

    public double get_qty() {
        return _qty;
    }

    public void set_qty(double _qty) {
        this._qty = _qty;
    }

    public Long get_saveDate() {
        return _saveDate;
    }

    public void set_saveDate(Long _saveDate) {
        this._saveDate = _saveDate;
    }

    public String get_rd() {
        return _rd;
    }

    public void set_rd(String _rd) {
        this._rd = _rd;
    }

    public String get_code() {
        return _code;
    }

    public void set_code(String _code) {
        this._code = _code;
    }


    public String get_value() {
        return _value;
    }

    public void set_value(String _value) {
        this._value = _value;
    }

    public double get_noat() {
        return _noat;
    }

    public void set_noat(double _noat) {
        this._noat = _noat;
    }

    public double get_nhat() {
        return _nhat;
    }

    public void set_nhat(double _nhat) {
        this._nhat = _nhat;
    }

    public int get_key() {
        return _key;
    }

    public void set_key(int _key) {
        this._key = _key;
    }

    public Noatus(){
    }

    public String get_phone() {
        return _phone;
    }

    public void set_phone(String _phone) {
        this._phone = _phone;
    }

    /**
     * Adds the base amount and both tax parts, e.g. 1000 + 100 + 20 = 1120, the same sum that the
     * offline JSON sends as grandTotal.
     */
    public double get_GrandTotal(){
        return _nhat + _noat + _total;
    }

    public String get_datex() {
        return _datex;
    }

    public void set_datex(String _datex) {
        this._datex = _datex;
    }

    public String get_head2() {
        return _head2;
    }

    public void set_head2(String _head2) {
        this._head2 = _head2;
    }

    public String get_qr2() {
        return _qr2;
    }

    public void set_qr2(String _qr2) {
        this._qr2 = _qr2;
    }

    public String get_foot2() {
        return _foot2;
    }

    public void set_foot2(String _foot2) {
        this._foot2 = _foot2;
    }
}
