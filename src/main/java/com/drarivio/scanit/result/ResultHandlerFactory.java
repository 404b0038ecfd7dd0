/*
 * Turns a decoded barcode into the object that handles it. ZXing's ResultParser first converts the
 * raw Result into a ParsedResult, and its ParsedResultType then picks the matching handler class.
 * Any type not checked here falls back to the text handler. Only the product and ISBN handlers
 * also get the raw Result.
 */
package com.drarivio.scanit.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;

/**
 * Manages identifying barcode type and returning appropriate handler class.
 */
public final class ResultHandlerFactory {
    /**
     * The private constructor keeps the class static-only, so callers go through
     * makeResultHandler.
     */
    private ResultHandlerFactory() {
    }

    /**
     * The chain compares the parsed type against each supported case in turn, and the first match
     * builds the handler; the activity and parsed result are passed through unchanged.
     */
    public static ResultHandler makeResultHandler(Activity activity, Result rawResult) {
        ParsedResult result = parseResult(rawResult);
        ParsedResultType type = result.getType();
        if (type.equals(ParsedResultType.ADDRESSBOOK)) {
            return new AddressBookResultHandler(activity, result);
        } else if (type.equals(ParsedResultType.EMAIL_ADDRESS)) {
            return new EmailAddressResultHandler(activity, result);
        } else if (type.equals(ParsedResultType.PRODUCT)) {
            return new ProductResultHandler(activity, result, rawResult);
        } else if (type.equals(ParsedResultType.URI)) {
            return new URIResultHandler(activity, result);
        } else if (type.equals(ParsedResultType.WIFI)) {
            return new WifiResultHandler(activity, result);
        } else if (type.equals(ParsedResultType.TEXT)) {
            return new TextResultHandler(activity, result);
        } else if (type.equals(ParsedResultType.GEO)) {
            return new GeoResultHandler(activity, result);
        } else if (type.equals(ParsedResultType.TEL)) {
            return new TelResultHandler(activity, result);
        } else if (type.equals(ParsedResultType.SMS)) {
            return new SMSResultHandler(activity, result);
        } else if (type.equals(ParsedResultType.CALENDAR)) {
            return new CalendarResultHandler(activity, result);
        } else if (type.equals(ParsedResultType.ISBN)) {
            return new ISBNResultHandler(activity, result, rawResult);
        }
        // Unlisted types, such as ones ZXing adds beyond these cases, are shown as plain text
        // rather than failing.
        return new TextResultHandler(activity, result);
    }

    private static ParsedResult parseResult(Result rawResult) {
        return ResultParser.parseResult(rawResult);
    }
}
