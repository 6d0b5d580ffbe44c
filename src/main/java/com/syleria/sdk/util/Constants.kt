/*
 * Shared compile-time values for the SDK: the store base URL and relative endpoint paths, the web
 * and payment-gateway domains, the payment return URLs, HTTP header names, JSON response field
 * names, request parameter names, and two timing numbers. Nothing here is computed; other classes
 * read these by name, as CustomWebViewClient does with the domains and return URLs and Headers
 * does with the header keys. The init and payment-check paths end with a slash while the other
 * paths do not.
 */
package com.syleria.sdk.util

class Constants {
    companion object{
        /**
         * CustomWebViewClient treats a page whose URL starts with this prefix as trusted, so its
         * https links may open outside the WebView.
         */
        const val UPTODOWN_DOMAIN = "https://www.store.example/"

        const val METHOD_INIT = "/udpweb/init/"
        const val METHOD_QUERY_PRODUCTS = "/udpweb/products/list"
        const val METHOD_PURCHASABLE = "/udpweb/products/purchasable"
        const val METHOD_QUERY_INVENTORY = "/udpweb/purchases/inventory"
        const val METHOD_CONSUME = "/udpweb/purchases/consume"
        const val METHOD_GET_URL = "/udpweb/payment/geturl"
        const val METHOD_CHECK_PAYMENT = "/udpweb/payment/check/"

        const val WEB_DOMAIN = "https://secure.store.example"

        /**
         * Both gateway domains join UPTODOWN_DOMAIN in the trusted-prefix list checked by
         * CustomWebViewClient.
         */
        const val REDSYS_DOMAIN_SIS = "https://sis.redsys.es/"
        const val REDSYS_DOMAIN_SAS = "https://sas.redsys.es/"

        /**
         * Links starting with either return URL are never handed to an external app, so they stay
         * inside the WebView.
         */
        const val UPTODOWN_PAYMENT_OK = "https://www.store.example/udpweb/paymentok"
        const val UPTODOWN_PAYMENT_KO = "https://www.store.example/udpweb/paymentko"

        const val HEADER_KEY_APIKEY = "APIKEY"
        const val HEADER_KEY_INIT_TOKEN = "initToken"
        const val HEADER_KEY_IDENTIFIER = "Identifier"
        const val HEADER_KEY_IDENTIFIER_VERSION = "Identifier-Version"
        /**
         * Value that Headers stores under the HEADER_KEY_IDENTIFIER key.
         */
        const val HEADER_KEY_IDENTIFIER_VALUE = "Vendor_Sdk"

        const val APIKEY_SALT = "<apikey-salt>"

        const val RESPONSE_FIELD_ERRORCODE = "errorCode"
        const val RESPONSE_FIELD_ERRORMSG = "errorMessage"
        const val RESPONSE_FIELD_DATA = "data"
        const val RESPONSE_FIELD_PRODUCTS = "products"
        const val RESPONSE_FIELD_COUNTRY = "country"
        const val RESPONSE_FIELD_PURCHASABLE = "purchasable"
        const val RESPONSE_FIELD_RECEIPTS = "receipts"
        const val RESPONSE_FIELD_SUCCESS = "success"
        const val RESPONSE_FIELD_URL = "url"
        const val RESPONSE_FIELD_EXIST = "exist"

        const val PARAM_APPID = "appID"
        const val PARAM_ID = "id"
        const val PARAM_TITLE = "title"
        const val PARAM_DESCRIPTION = "description"
        const val PARAM_AMOUNT = "amount"
        const val PARAM_LIMIT = "limit"
        const val PARAM_OFFSET = "offset"
        const val PARAM_CLIENT_ID = "clientID"
        const val PARAM_PRODUCTID = "productID"
        const val PARAM_DEVELOPERPAYLOAD = "developerPayload"
        const val PARAM_UID = "uid"
        const val PARAM_PRODUCTIDS = "productIDs"
        const val PARAM_CURRENCY= "currency"
        const val PARAM_PRICE= "price"
        const val PARAM_LOCALIZATION = "localization"
        const val PARAM_CONSUMABLE= "consumable"
        const val PARAM_CPORDERID= "cpOrderID"
        const val PARAM_COUNTRY= "country"
        const val PARAM_PAYTIME= "payTime"
        /**
         * Headers also uses this name as a header key for the device ANDROID_ID.
         */
        const val PARAM_ANDROID_ID= "androidID"
        const val PARAM_ANDROID_LANG=  "language"
        const val PARAM_SOURCE = "source"
        const val PARAM_STATUS = "status"

        /**
         * A Long, while TIMEOUT_ACCEPTABLE is an Int, so a caller needing the other type must
         * convert.
         */
        const val DELAY_RETRY: Long = 5000

        const val TIMEOUT_ACCEPTABLE = 59000
    }
}
