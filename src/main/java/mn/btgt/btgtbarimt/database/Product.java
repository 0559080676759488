/*
 * Record of one product with id, name, code, price and two int fields; the constructor unboxes
 * price, so a null price throws NullPointerException.
 */
package mn.btgt.btgtbarimt.database;

public class Product {

    int _id;
    String _name;
    String _code;
    int _noat;
    double _price;
    int _nhat;

    public Product(){}

    public Product(int id, String name, String code, Double price, int noat, int nhat){
        this._id = id;
        this._name = name;
        this._code = code;
        this._noat = noat;
        this._price = price;
        this._nhat = nhat;
    }

}
