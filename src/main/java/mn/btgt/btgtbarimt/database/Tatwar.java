/*
 * Splits an amount into a base total and two tax parts, nhat at 2% and noat at 10% of the base,
 * chosen by the two StaticLib type codes passed to the constructor. For the ORSON types the input
 * already contains that tax, and the base is taken back out of it; for the others the tax is added
 * on top. get_GrandTotal adds the three parts back together.
 */
package mn.btgt.btgtbarimt.database;

import mn.btgt.btgtbarimt.library.StaticLib;

public class Tatwar {
    private Double _nhat, _noat;
    Double _total;

    public Tatwar(){
        _noat = 0.0;
        _nhat = 0.0;
        _total = 0.0;
    }

    public Tatwar(Double total, int noat_type, int nhat_type){
        _nhat = _noat = 0.0;
        _total = total;

        switch (noat_type) {
            case StaticLib.TAX_NOAT_NEMEH: //10% bam
                // With an nhat_type matching none of the three branches below, both taxes stay 0
                // and the grand total equals the input.
                if(nhat_type == StaticLib.TAX_NHAT_NEMEH) { //1-ir yavtai bol
                    // Taxes go on top: 1000 gives nhat 20 and noat 100, for a grand total of 1120.
                    _nhat = total * 0.02;
                    _noat = total * 0.1;
                } else if(nhat_type == StaticLib.TAX_NHAT_ORSON) { // hudaldan awsan
                    // 1020 gives a base of 1000, with nhat 20 and then noat 100 added, for a grand
                    // total of 1120.
                    _total = total * 100 / 102;
                    _nhat = _total * 0.02;
                    _noat = _total * 0.1;
                } else if(nhat_type == StaticLib.TAX_NOT_ACCEPT) { // niit undur eseh
                    _noat = total * 0.1;
                }
                break;
            case StaticLib.TAX_NOAT_ORSON: //10%
                // Noat is already inside the input: 1100 gives a base of 1000.
                _total = total * 100 / 110;

                if(nhat_type == StaticLib.TAX_NHAT_NEMEH) { //1-ir yavtai bol
                    _nhat = _total * 0.02;
                    _noat = _total * 0.1;
                } else if(nhat_type == StaticLib.TAX_NHAT_ORSON) { // hudaldan awsan
                    // Both taxes are inside the input: 1120 gives a base of 1000, nhat 20 and noat
                    // 100.
                    _total = total * 100 / 112;
                    _nhat = _total * 0.02;
                    _noat = _total * 0.1;
                }

                // Noat is recomputed from the final base whatever nhat_type was, so 1100 with no
                // matching nhat_type gives a base of 1000, noat 100 and nhat 0.
                _noat = _total * 0.1;
                break;
            case StaticLib.TAX_NOT_ACCEPT: //noatgui
                _total = total;

                if (nhat_type == StaticLib.TAX_NHAT_NEMEH) { //1-ir yavtai bol
                    // A tax-free base with nhat added: 1000 gives nhat 20 and a grand total of
                    // 1020.
                    _nhat = _total * 0.02;
                } else if (nhat_type == StaticLib.TAX_NHAT_ORSON) { // hudaldan awsan
                    // Takes the amount back out: 1020 gives _total 1000, nhat 20, grand total 1020.
                    _total = _total * 100 / 102;
                    _nhat = _total * 0.02;
                }
                break;
            // An unknown noat_type keeps the input as _total, with both taxes 0.
            default:
        }
    }

    public Double get_nhat() {
        return _nhat;
    }

    public void set_nhat(Double _nhat) {
        this._nhat = _nhat;
    }

    public Double get_noat() {
        return _noat;
    }

    public void set_noat(Double _noat) {
        this._noat = _noat;
    }

    public Double get_total() {
        return _total;
    }

    public void set_total(Double _total) {
        this._total = _total;
    }

    public Double get_GrandTotal(){
        return _total+_nhat+_noat;
    }


}
