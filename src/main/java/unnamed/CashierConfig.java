/*
 * Supplies a JSON node built by createNode from "cashier" and "main", marked not required.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class CashierConfig extends JsonBase {
 @Override
 public JSONObject toJson() throws JSONException {
  return createNode("cashier", "main");
 }

 @Override
 public boolean isRequired() {
  return false;
 }
}
