/*
 * Builds Android Uri objects for calls to a remote API and wraps each one in a QueryInfo, which
 * also carries a list of expected status integers and the accepted server code 200. Every builder
 * starts from buildUriBeginning, which joins a UriInfo's scheme, authority and path with a method
 * name. Most builders then go through buildUriWithSecToken, which rejects a null token and adds it
 * as the first query parameter. User calls add credentials, and optionally a payload with group
 * names, through buildUriWithUser. Many calls send a payload parameter made of name,value pairs
 * joined by ';'. Nothing is sent from here: callers read getDrarivioUri() and getExpectedStatus()
 * from the returned QueryInfo.
 */
package com.drarivio.util;

import android.net.Uri;

import com.drarivio.entity.CreditCard;
import com.drarivio.entity.Groups;
import com.drarivio.entity.User;
import com.drarivio.misc.UserManager;

/**
 * This contains static meathods for building various Drarivio API Queries.
 * <p/>
 * Each query has ONE and only one place where it is defined. This is to allow easier
 * re-use and ensure consistency in building API Uris.
 */
public class DrarivioQueryBuilder {

    /**
     * Constants for the send "type"
     */
    public static String TYPE_IM = "com.drarivio.send.im";
    public static String TYPE_EMAIL = "com.drarivio.send.email";
    public static String TYPE_SMS = "com.drarivio.send.sms";

    /**
     * Return a QueryInfo containing a Uri that will perform an Application Settings Request
     *
     * @param info - Information about Scheme, Authority, and Path
     * @return - QueryInfo
     */
    public static QueryInfo buildApplicationSettingsUri(UriInfo info, String token) throws UnsupportedOperationException {
        // The integers are stored unchanged as the QueryInfo's expected status array, and the URI
        // is attached afterwards. A QueryInfo is therefore only complete once setDrarivioUri has
        // run. With UriInfo https, api.example:8080, drarivio/api.led, the path becomes
        // drarivio/api.led/getApplicationProfile and token is the only query parameter.
        QueryInfo ret = new QueryInfo(0, 2, 3, 18);
        Uri.Builder b = buildUriWithSecToken(info, "getApplicationProfile", token);
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform an Authentication
     *
     * @param info     - Information about Scheme, Authority, and Path
     * @param username - username
     * @param password - password
     * @return - QueryInfo
     */
    public static QueryInfo buildAuthenticateUri(UriInfo info, String username, String password) throws UnsupportedOperationException {

        // Uses buildUriBeginning rather than buildUriWithSecToken, so no token is required or
        // added. The query carries username, password and the fixed platformName ANDROID, in that
        // order. Both values are appended exactly as given.
        QueryInfo ret = new QueryInfo(0, 2, 3, 18);

        Uri.Builder b = buildUriBeginning(info, "authenticate");
        b.appendQueryParameter("username", username)
                .appendQueryParameter("password", password)
                .appendQueryParameter("platformName", "ANDROID");

        ret.setDrarivioUri(b.build());

        return ret;
    }


    /**
     * Return a QueryInfo containing a Uri that will retrieve locations
     *
     * @param queryInfo       - Information about Scheme, Authority, and Path
     * @param securityToken   - Required Security Token
     * @param latitude        - optional latitude
     * @param longitude - optional longitude
     * @param payload         - Optional name/value pairs
     * @return - QueryInfo
     */
    public static QueryInfo buildGetLocationsUri(UriInfo queryInfo, String securityToken, String zipcode, String latitude, String longitude, String payload)
            throws UnsupportedOperationException {

        QueryInfo ret = new QueryInfo(0, 2, 4, 15);

        // buildUriWithSecToken throws UnsupportedOperationException on a null token before any
        // optional parameter is considered. Each optional value below is appended only when it is
        // non-null, and an empty string is still sent. For example, passing only zipcode 12345
        // gives token followed by zipcode=12345, with no latitude, longitude or payload
        // parameters.
        Uri.Builder b = buildUriWithSecToken(queryInfo, "locations", securityToken);
        if (zipcode != null)
            b.appendQueryParameter("zipcode", zipcode);
        if (latitude != null)
            b.appendQueryParameter("latitude", latitude);
        if (longitude != null)
            b.appendQueryParameter("longitude", longitude);
        if (payload != null)
            b.appendQueryParameter("payload", payload);

        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will retrieve a single location
     *
     * @param queryInfo     - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param locationId    - locationId to get
     * @return - QueryInfo
     */
    public static QueryInfo buildGetLocationUri(UriInfo queryInfo, String securityToken, String locationId)
            throws UnsupportedOperationException {

        QueryInfo ret = new QueryInfo(0, 2, 4, 15);

        // Unlike the optional parameters in buildGetLocationsUri, locationId is appended with no
        // null check. The query is always token followed by locationId.
        Uri.Builder b = buildUriWithSecToken(queryInfo, "getLocation", securityToken);
        b.appendQueryParameter("locationId", locationId);

        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will retrieve groups the user can belong to
     *
     * @param queryInfo     - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @return - QueryInfo
     */
    public static QueryInfo buildGetGroupsUri(UriInfo queryInfo, String securityToken) {
        QueryInfo ret = new QueryInfo(0);
        Uri.Builder b = buildUriWithSecToken(queryInfo, "groups", securityToken);
        // The isRegisterable flag is always the text true, because this builder takes no argument
        // that could change it.
        b.appendQueryParameter("isRegisterable", "true");
        ret.setDrarivioUri(b.build());
        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform a Checkin
     *
     * @param queryInfo     - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param locationId    - The Drarivio Location ID
     * @param payload       - Optional payload
     * @return - QueryInfo
     */
    public static QueryInfo buildCheckInUri(UriInfo queryInfo, String securityToken, String locationId, String payload) throws UnsupportedOperationException {
        // The expected status list here is longer than the one used by the location calls.
        // locationId is always appended after the token, and payload is appended only when it is
        // non-null.
        QueryInfo ret = new QueryInfo(0, 2, 38, 51, 4, 69, 74);

        Uri.Builder b = buildUriWithSecToken(queryInfo, "checkIn", securityToken);
        b.appendQueryParameter("locationId", locationId);
        if (payload != null)
            b.appendQueryParameter("payload", payload);

        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo that has the URI that will perform a Register User call
     *
     * @param info              - Information about Scheme, Authority, and Path
     * @param securityToken     - Required Security Token
     * @param user              - The user to register
     * @param groupsSelectorObj - The groups the user is trying to join
     * @return - QueryInfo
     */
    public static QueryInfo buildRegisterUserUri(UriInfo info, String securityToken, User user, Groups groupsSelectorObj)
            throws UnsupportedOperationException {

        QueryInfo ret = new QueryInfo(0, 2, 4, 12, 27, 38, 14);

        // Passes includePayload true together with the groups, so the user's payload is sent with
        // any selected group names appended to it. A null user makes buildUriWithUser throw
        // UnsupportedOperationException before any URI is built.
        Uri.Builder b = buildUriWithUser(info, "registerUser", securityToken, user, true, groupsSelectorObj);
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo that has the URI that will perform a Set User call
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param user          - The user to set
     * @return - QueryInfo
     */
    public static QueryInfo buildSetUserUri(UriInfo info, String securityToken, User user)
            throws UnsupportedOperationException {

        QueryInfo ret = new QueryInfo(0, 2, 4, 12, 13, 27, 28);

        // Passes includePayload false and null groups. Only the token and the credential
        // parameters are sent, never the payload, even when the user has one.
        Uri.Builder b = buildUriWithUser(info, "setUser", securityToken, user, false, null);
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a getUser Query
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param user          - The user to Get
     * @return - QueryInfo
     */
    public static QueryInfo buildGetUserUri(UriInfo info, String securityToken, User user)
            throws UnsupportedOperationException {
        QueryInfo ret = new QueryInfo(0, 2, 4, 27);
        // Sends the same parameters as buildSetUserUri: token plus credentials, with no payload.
        // The two differ only in method name and expected status list.
        Uri.Builder b = buildUriWithUser(info, "getUser", securityToken, user, false, null);
        ret.setDrarivioUri(b.build());
        return ret;
    }

    /**
     * Return a QueryInfo that has the URI that will perform an Update User call
     *
     * @param info              - Information about Scheme, Authority, and Path
     * @param securityToken     - Required Security Token
     * @param user              - The user to update (user object should contain new username/password if this is what is changing)
     * @param groupsSelectorObj - The groups the user is trying to join
     * @return - QueryInfo
     */
    public static QueryInfo buildUpdateUserUri(UriInfo info, String securityToken, User user, Groups groupsSelectorObj)
            throws UnsupportedOperationException {

        // The UserManager singleton is read before the URI is built, so pending changes it holds
        // are copied into this request.
        QueryInfo ret = new QueryInfo(0, 2, 13, 14, 17, 27);

        //If it was updated, then add the newUserName into this query (which will change the username)
        if (UserManager.getInstance().hasNewUserName())
            user.setNewUserName(UserManager.getInstance().getNewUserName());

        // These setters change the caller's User object in place, and the changed values remain
        // after this method returns. Because they run before buildUriWithUser reads getPassword(),
        // a pending new password is what goes into the password parameter when the user has no
        // social value.
        if (UserManager.getInstance().hasNewPassword())
            user.setPassword(UserManager.getInstance().getNewPassword());

        // includePayload is true here as in registration, so the payload and any groups the user
        // is in are appended to the query.
        Uri.Builder b = buildUriWithUser(info, "updateUser", securityToken, user, true, groupsSelectorObj);
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform a getAd
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @return QueryInfo
     */
    public static QueryInfo buildGetAdBannerUri(UriInfo info, String securityToken, String payload)
            throws UnsupportedOperationException {

        // Uses the same leading status integers as buildGetCouponsUri and differs only in the last
        // two.
        QueryInfo ret = new QueryInfo(0, 2, 17, 19, 35);

        Uri.Builder b = buildUriWithSecToken(info, "getAd", securityToken);
        // The caller's payload is prefixed with the ad type and a contextual name. For example,
        // payload x becomes adTypeName,AD_BANNER;contextual,x. When payload is null, no payload
        // parameter is sent at all, so the ad type is not sent either.
        if (payload != null)
            b.appendQueryParameter("payload", "adTypeName,AD_BANNER;contextual," + payload);

        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform a getDeals
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @return QueryInfo
     */
    public static QueryInfo buildGetCouponsUri(UriInfo info, String securityToken, String payload)
            throws UnsupportedOperationException {

        QueryInfo ret = new QueryInfo(0, 2, 17, 20, 43);

        Uri.Builder b = buildUriWithSecToken(info, "getDeals", securityToken);
        // The payload is passed through unchanged and is omitted when null. The method name
        // getDeals is unrelated to the builder's coupon wording.
        if (payload != null)
            b.appendQueryParameter("payload", payload);

        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform a getDeal
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param dealId - dealId to get
     * @return QueryInfo
     */
    public static QueryInfo buildGetDealUri(UriInfo info, String securityToken, String dealId) {
        QueryInfo ret = new QueryInfo(0);
        Uri.Builder b = buildUriWithSecToken(info, "getDeal", securityToken);
        // dealId is appended with no null check, after the token.
        b.appendQueryParameter("dealId", dealId);

        ret.setDrarivioUri(b.build());
        return ret;
    }



    /**
     * Return a QueryInfo containing a Uri that will perform a getDealMessage
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param couponId - couponId to get
     * @return QueryInfo
     */
    public static QueryInfo buildGetDealMessageUri(UriInfo info, String securityToken, String couponId) {
        QueryInfo ret = new QueryInfo(0, 2, 17, 21, 35, 43);
        Uri.Builder b = buildUriWithSecToken(info, "getDealMessage", securityToken);
        // The value given as couponId is sent under the parameter name dealId.
        b.appendQueryParameter("dealId", couponId);
        // messageType is always SHARE, because this builder has no argument to choose another
        // type.
        b.appendQueryParameter("messageType", "SHARE");

        ret.setDrarivioUri(b.build());
        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform a redeemDeal
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param dealId - dealId to redeem
     * @param offerCode - The code
     * @return QueryInfo
     */
    public static QueryInfo buildRedeemDealUri(UriInfo info, String securityToken, String dealId, String offerCode) {
        QueryInfo ret = new QueryInfo(0);
        Uri.Builder b = buildUriWithSecToken(info, "redeemDeal", securityToken);
        // dealId and offerCode are both appended with no null checks, in that order after the
        // token.
        b.appendQueryParameter("dealId", dealId);
        b.appendQueryParameter("offerCode", offerCode);

        ret.setDrarivioUri(b.build());
        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform a SendMetrics
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param payload - metrics payload
     * @return QueryInfo
     */
    public static QueryInfo buildSendMetricsUri(UriInfo info, String securityToken, String payload) throws UnsupportedOperationException {
        QueryInfo ret = new QueryInfo(0, 2, 17, 27, 45);

        Uri.Builder b = buildUriWithSecToken(info, "sendMetrics", securityToken);
        // The payload is required here: it is appended with no null check, unlike the optional
        // payloads in other builders.
        b.appendQueryParameter("payload", payload);

        ret.setDrarivioUri(b.build());
        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform a Kill Switch
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param token - Required Security Token
     * @param uniqueId - user unique id
     * @return QueryInfo
     */
    public static QueryInfo buildKillSwitchUri(UriInfo info, String token, String uniqueId) throws UnsupportedOperationException {
        QueryInfo ret = new QueryInfo(0, 2, 27, 38);

        // Builds from buildUriBeginning and adds the token itself, so a null token does not raise
        // the UnsupportedOperationException that buildUriWithSecToken would. The query is token
        // then uniqueId.
        Uri.Builder b = buildUriBeginning(info, "killSwitch");
        b.appendQueryParameter("token", token);
        b.appendQueryParameter("uniqueId", uniqueId);

        ret.setDrarivioUri(b.build());
        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform the GetOutOfBandData()
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param serviceName   - Required Service Name
     * @param payload       - Optional message
     * @return - QueryInfo
     */
    public static QueryInfo buildGetOutOfBandDataUri(UriInfo info, String securityToken, String serviceName, String payload, boolean addLatLong) {
        QueryInfo ret = new QueryInfo(0, 2);

        Uri.Builder b = buildUriWithSecToken(info, "getOutOfBandData", securityToken);
        //The payload and the lat/long are appended to the service name, separated by ';'
        if (payload != null)
            serviceName = String.format("%s;%s", serviceName, payload);


        // Latitude and longitude are added only when addLatLong is true and BigBrother.getLat() is
        // non-null. Only the latitude is checked; the longitude is read without a check. For
        // example, serviceName svc with payload a,1 becomes
        // svc;a,1;latitude,<lat>;longitude,<long>.
        if (addLatLong && BigBrother.getLat() != null) {
            serviceName += ";latitude," + BigBrother.getLat();
            serviceName += ";longitude," + BigBrother.getLong();
        }

        // The whole combined string goes into a single payload parameter prefixed with
        // serviceName. With no payload and no lat/long, svc gives payload serviceName,svc.
        b.appendQueryParameter("payload", "serviceName," + serviceName);
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform the sendOutOfBandData()
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param serviceName   - Required Service Name
     * @param payload       - Optional message
     * @return - QueryInfo
     */
    public static QueryInfo buildSendOutOfBandDataUri(UriInfo info, String securityToken, String serviceName, String payload) {
        QueryInfo ret = new QueryInfo(0);

        // Joins serviceName and payload the same way as buildGetOutOfBandDataUri but never adds
        // latitude or longitude. For example, svc with payload a,1 gives serviceName,svc;a,1, and
        // svc with a null payload gives serviceName,svc.
        Uri.Builder b = buildUriWithSecToken(info, "sendOutOfBandData", securityToken);
        //The payload is appended to the service name, separated by ';'
        b.appendQueryParameter("payload", "serviceName," + (payload != null ? String.format("%s;%s", serviceName, payload) : serviceName));
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform the given method
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param method        - The method to call
     * @param payload       - Optional payload
     * @return - QueryInfo
     */
    public static QueryInfo buildCustomUri(UriInfo info, String securityToken, String method, String payload) {
        QueryInfo ret = new QueryInfo(0);

        // The method string is used unchanged as the last path segment, so foo gives <path>/foo.
        // This lets callers reach any endpoint that takes a token and an optional payload.
        Uri.Builder b = buildUriWithSecToken(info, method, securityToken);
        if (payload != null)
            b.appendQueryParameter("payload", payload);
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform GetEvents
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Valid logged in security token
     * @param zipcode       - zipcode
     * @param payload       - optional payload
     * @return - QueryInfo
     */
    public static QueryInfo buildGetEventsUri(UriInfo info, String securityToken, String zipcode, String lat, String lon, String payload) {
        QueryInfo ret = new QueryInfo(0);

        // Follows the same pattern as buildGetLocationsUri: each of zipcode, latitude, longitude
        // and payload is added only when non-null, in that order. The lat and lon arguments are
        // sent under the names latitude and longitude.
        Uri.Builder b = buildUriWithSecToken(info, "getEvents", securityToken);
        if (zipcode != null)
            b.appendQueryParameter("zipcode", zipcode);
        if (lat != null)
            b.appendQueryParameter("latitude", lat);
        if (lon != null)
            b.appendQueryParameter("longitude", lon);
        if (payload != null)
            b.appendQueryParameter("payload", payload);
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform getEvent
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Valid logged in security token
     * @param id            - id of the item to get
     * @return - QueryInfo
     */
    public static QueryInfo buildGetEventUri(UriInfo info, String securityToken, String id) {
        QueryInfo ret = new QueryInfo(0);

        Uri.Builder b = buildUriWithSecToken(info, "getEvent", securityToken);
        // The id argument is sent as eventId with no null check.
        b.appendQueryParameter("eventId", id);
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform resetPassword
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Valid logged in security token
     * @param userName      - username to send the temporary password to
     * @return - QueryInfo
     */
    public static QueryInfo buildResetPasswordUri(UriInfo info, String securityToken, String userName) {
        QueryInfo ret = new QueryInfo(0);
        Uri.Builder b = buildUriWithSecToken(info, "resetPassword", securityToken);
        // The username is wrapped in a name,value pair, so name becomes payload email,name.
        // String.format writes a null argument as the text null, so a payload is sent even then.
        b.appendQueryParameter("payload", String.format("email,%s", userName));
        ret.setDrarivioUri(b.build());
        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform getAffinity
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Valid logged in security token
     * @param dealId        - Optional payload
     * @return - QueryInfo
     */
    public static QueryInfo buildGetAffinityUri(UriInfo info, String securityToken, String dealId) {
        QueryInfo ret = new QueryInfo(0);
        Uri.Builder b = buildUriWithSecToken(info, "getAffinity", securityToken);
        // The dealId is sent as the raw payload value rather than under a dealId parameter. It is
        // added only when non-null, leaving just the token otherwise.
        if (dealId != null)
            b.appendQueryParameter("payload", dealId);
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform get Affinities
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Valid logged in security token
     * @return - QueryInfo
     */
    public static QueryInfo buildAffinitiesUri(UriInfo info, String securityToken) {
        QueryInfo ret = new QueryInfo(0);

        // Sends only the token. Any filtering has to come from the server side.
        Uri.Builder b = buildUriWithSecToken(info, "affinities", securityToken);
        ret.setDrarivioUri(b.build());

        return ret;
    }


    /**
     * Return a QueryInfo containing a Uri that will perform get HMAC token
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Valid logged in security token
     * @return - QueryInfo
     */
    public static QueryInfo buildHmacUri(UriInfo info, String securityToken) {
        QueryInfo ret = new QueryInfo(0);

        // Sends only the token to the hmac endpoint.
        Uri.Builder b = buildUriWithSecToken(info, "hmac", securityToken);
        ret.setDrarivioUri(b.build());

        return ret;
    }


    /**
     * Return a QueryInfo containing a Uri creates a new credit card to the users account
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Valid logged in security token
     * @return - QueryInfo
     */
    public static QueryInfo buildNewCreditCardUri(UriInfo info, String securityToken, CreditCard creditCard) {
        QueryInfo ret = new QueryInfo(0);

        // Reads four public fields of CreditCard. A null creditCard therefore throws
        // NullPointerException at the first field access. The card's token field is sent as
        // cardId, separate from the security token.
        Uri.Builder b = buildUriWithSecToken(info, "cards", securityToken);
        b.appendQueryParameter("cardId", creditCard.token);
        b.appendQueryParameter("userId", creditCard.userId);
        b.appendQueryParameter("ccBrand", creditCard.brandString);
        b.appendQueryParameter("ccLastFour", creditCard.last4);
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will list all the users credit cards
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Valid logged in security token
     * @return - QueryInfo
     */
    public static QueryInfo buildListCreditCardUri(UriInfo info, String securityToken) {
        QueryInfo ret = new QueryInfo(0);

        // Uses the same cards path as buildNewCreditCardUri. The two requests differ only in the
        // extra card parameters that one adds.
        Uri.Builder b = buildUriWithSecToken(info, "cards", securityToken);
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will remove a credit card from the users account
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Valid logged in security token
     * @return - QueryInfo
     */
    public static QueryInfo buildRemoveCreditCardUri(UriInfo info, String securityToken, String cardId) {
        QueryInfo ret = new QueryInfo(0);

        // The card id becomes part of the path, so cardId 42 gives <path>/cards/42.
        // buildUriBeginning sets the path with encodedPath, so the id is used exactly as given.
        Uri.Builder b = buildUriWithSecToken(info, "cards/" + cardId, securityToken);
        ret.setDrarivioUri(b.build());

        return ret;
    }


    /**
     * Return a QueryInfo containing a Uri that will list a summary of the users transactions
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Valid logged in security token
     * @return - QueryInfo
     */
    public static QueryInfo buildTransactionSummaryUri(UriInfo info, String securityToken) {
        QueryInfo ret = new QueryInfo(0);

        // Sends only the token; paging parameters belong to buildTransactionsUri.
        Uri.Builder b = buildUriWithSecToken(info, "getUserTransactionsSummary", securityToken);
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will list the users transactions
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Valid logged in security token
     * @return - QueryInfo
     */
    public static QueryInfo buildTransactionsUri(UriInfo info, String securityToken, String before, String count) {
        QueryInfo ret = new QueryInfo(0);

        Uri.Builder b = buildUriWithSecToken(info, "getUserTransactions", securityToken);
        // before and count are appended as given, with no null checks, after the token.
        b.appendQueryParameter("before", before);
        b.appendQueryParameter("count", count);
        ret.setDrarivioUri(b.build());

        return ret;
    }


    /**
     * Return a QueryInfo containing a Uri that will retrieve a members card
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Valid logged in security token
     * @param payload       - Optional payload
     * @return - QueryInfo
     */
    public static QueryInfo buildGetMemberCardUri(UriInfo info, String securityToken, String payload) {
        QueryInfo ret = new QueryInfo(0);

        // The payload is optional and is left out when null.
        Uri.Builder b = buildUriWithSecToken(info, "getMemberCard", securityToken);
        if (payload != null)
            b.appendQueryParameter("payload", payload);
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will request a card with an associated loyalty account
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Valid logged in security token
     * @return - QueryInfo
     */
    public static QueryInfo buildRequestMemberCardUri(UriInfo info, String securityToken) {
        QueryInfo ret = new QueryInfo(0);

        // Sends only the token.
        Uri.Builder b = buildUriWithSecToken(info, "requestMemberCard", securityToken);
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will verify an existing card
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Valid logged in security token
     * @param cardNumber    - cardNumber
     * @param pin           - pin
     * @return - QueryInfo
     */
    public static QueryInfo buildVerifyMemberCard(UriInfo info, String securityToken, String cardNumber, String pin) {
        QueryInfo ret = new QueryInfo(0);

        // The endpoint name validateMemberCard differs from the builder name. cardNumber and pin
        // are appended with no null checks.
        Uri.Builder b = buildUriWithSecToken(info, "validateMemberCard", securityToken);
        b.appendQueryParameter("cardNumber", cardNumber);
        b.appendQueryParameter("pin", pin);
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will switch the users account
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Valid logged in security token
     * @param accountId     - Account id
     * @return - QueryInfo
     */
    public static QueryInfo buildSwitchAccountUri(UriInfo info, String securityToken, String accountId) {
        QueryInfo ret = new QueryInfo(0);

        // accountId is appended with no null check.
        Uri.Builder b = buildUriWithSecToken(info, "switchAccount", securityToken);
        b.appendQueryParameter("accountId", accountId);
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that retrieves the child account credentials
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Valid logged in security token
     * @return - QueryInfo
     */
    public static QueryInfo buildGetChildAccountCredsUri(UriInfo info, String securityToken) {
        QueryInfo ret = new QueryInfo(0);

        // Sends only the token.
        Uri.Builder b = buildUriWithSecToken(info, "getChildAccountCredentials", securityToken);
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform a GetNotifications
     *
     * @param queryInfo     - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param zipcode       - Optional zipcode
     * @param latitude      - Optional latitude
     * @param longitude     - Optional longitude
     * @param payload       - Optional payload
     * @return - QueryInfo
     */
    public static QueryInfo buildGetNotificationsUri(UriInfo queryInfo, String securityToken, String zipcode, String latitude, String longitude, String radius, String payload)
            throws UnsupportedOperationException {

        // Same pattern as buildGetLocationsUri, plus an optional radius. The order is zipcode,
        // latitude, longitude, radius, payload, and each is skipped when null.
        QueryInfo ret = new QueryInfo(0, 2, 4, 55, 66);

        Uri.Builder b = buildUriWithSecToken(queryInfo, "getNotifications", securityToken);
        if (zipcode != null)
            b.appendQueryParameter("zipcode", zipcode);
        if (latitude != null)
            b.appendQueryParameter("latitude", latitude);
        if (longitude != null)
            b.appendQueryParameter("longitude", longitude);
        if (radius != null)
            b.appendQueryParameter("radius", radius);
        if (payload != null)
            b.appendQueryParameter("payload", payload);

        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform a GetNotification
     *
     * @param queryInfo     - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param notifationId  - id of the notification to get
     * @return - QueryInfo
     */
    public static QueryInfo buildGetNotificationUri(UriInfo queryInfo, String securityToken, String notifationId) {
        QueryInfo ret = new QueryInfo(0);

        Uri.Builder b = buildUriWithSecToken(queryInfo, "getNotification", securityToken);
        // The notifationId argument is sent under the parameter name notificationId.
        b.appendQueryParameter("notificationId", notifationId);

        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform a GetUserGroups
     *
     * @param queryInfo     - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @return - QueryInfo
     */
    public static QueryInfo buildGetUserGroupsUri(UriInfo queryInfo, String securityToken) {
        QueryInfo ret = new QueryInfo(0);

        // Sends only the token.
        Uri.Builder b = buildUriWithSecToken(queryInfo, "getUserGroups", securityToken);
        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform a getMemberClubs
     *
     * @param queryInfo     - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param payload       - Optional payload
     * @return - QueryInfo
     */
    public static QueryInfo buildGetMemberClubsUri(UriInfo queryInfo, String securityToken, String payload) {
        QueryInfo ret = new QueryInfo(0);

        // The payload is optional and is left out when null.
        Uri.Builder b = buildUriWithSecToken(queryInfo, "getMemberClubs", securityToken);
        if (payload != null)
            b.appendQueryParameter("payload", payload);

        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform a PurchaseDeal
     *
     * @param queryInfo     - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param dealId        - DealId
     * @return - QueryInfo
     */
    public static QueryInfo buildPurchaseDeal(UriInfo queryInfo, String securityToken, String dealId) {
        QueryInfo ret = new QueryInfo(0);

        Uri.Builder b = buildUriWithSecToken(queryInfo, "purchaseDeal", securityToken);
        // dealId is appended with no null check.
        b.appendQueryParameter("dealId", dealId);

        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform a scan into points system
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param qrid          - QR code id
     * @return - QueryInfo
     */
    public static QueryInfo buildScanUri(UriInfo info, String securityToken, String qrid, String username) {
        QueryInfo ret = new QueryInfo(0);
        // The username becomes a path segment, so alice gives <path>/users/alice/points/scan. A
        // null username becomes the text null through String.format.
        Uri.Builder b = buildUriWithSecToken(info, String.format("users/%s/points/scan", username), securityToken);
        b.appendQueryParameter("qrCodeId", qrid);
        // Latitude and longitude from BigBrother are appended with no null check here, unlike the
        // guarded lat/long in buildGetOutOfBandDataUri.
        b.appendQueryParameter("latitude", BigBrother.getLat());
        b.appendQueryParameter("longitude", BigBrother.getLong());
        ret.setDrarivioUri(b.build());
        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will retrieve the leaderboard
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param type - leaderboard type
     * @param count - count
     * @return - QueryInfo
     */
    public static QueryInfo buildLeaderBoardUri(UriInfo info, String securityToken, String type, String count) {
        QueryInfo ret = new QueryInfo(0);
        Uri.Builder b = buildUriWithSecToken(info, "getLeaderboard", securityToken);
        // count is appended before leaderboardType, and neither is checked for null.
        b.appendQueryParameter("count",count);
        b.appendQueryParameter("leaderboardType", type);
        ret.setDrarivioUri(b.build());
        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will perform the CheckUser
     *
     * @param queryInfo     - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param payload       - Payload specifying which username or email to query
     * @return - QueryInfo
     */
    public static QueryInfo buildCheckUserUri(UriInfo queryInfo, String securityToken, String payload) {

        // The payload is required and is appended with no null check; it names the username or
        // email to look up.
        QueryInfo ret = new QueryInfo(0, 2, 51, 55, 86);

        Uri.Builder b = buildUriWithSecToken(queryInfo, "checkUser", securityToken);
        b.appendQueryParameter("payload", payload);

        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a QueryInfo containing a Uri that will send an email message
     *
     * @param info          - Information about Scheme, Authority, and Path
     * @param securityToken - Required Security Token
     * @param message       - message text
     * @param subject       - subject text
     * @param recipients    - email recipients
     * @return - QueryInfo
     */
    public static QueryInfo buildSendEmailMessageUri(UriInfo info, String securityToken, String message, String subject, String recipients) {
        QueryInfo ret = new QueryInfo(0);

        Uri.Builder b = buildUriWithSecToken(info, "sendMessage", securityToken);
        // Builds one payload from three name,value pairs. For example, hi, Greetings and list x
        // give messageText,hi;subjectText,Greetings;emailList,x. The values are inserted as given,
        // so a ';' or ',' inside them lands in the payload unchanged.
        String payload = String.format("messageText,%s;subjectText,%s;emailList,%s", message, subject, recipients);
        b.appendQueryParameter("payload", payload);

        ret.setDrarivioUri(b.build());

        return ret;
    }

    /**
     * Return a Uri containing the scheme://authority/path and the method off of it.
     *
     * @param info   - Information about Scheme, Authority, and Path
     * @param method - The method to append to the path
     * @return - Uri with the scheme, authority, path and method
     */
    protected static Uri.Builder buildUriWithUser(UriInfo info, String method, String securityToken, User user,
                                                  boolean includePayload, Groups groups)
            throws UnsupportedOperationException {

        // The null check runs before any builder is created, so a null user always fails with this
        // message, whatever the token is.
        if (user == null)
            throw new UnsupportedOperationException("User can't be null when building a URI with user");

        Uri.Builder b = buildUriWithSecToken(info, method, securityToken);
        // A non-null social value selects social login. social, socialToken and uniqueId are sent,
        // and no password.
        if (user.getSocial() != null) {
            b.appendQueryParameter("social", user.getSocial())
                    .appendQueryParameter("socialToken", user.getSocialToken())
                    .appendQueryParameter("uniqueId", user.getUniqueId());
        } else {
            // Without a social value, the user is identified by uniqueId and password. updateUser
            // relies on this branch to send a newly set password.
            b.appendQueryParameter("uniqueId", user.getUniqueId())
                    .appendQueryParameter("password", user.getPassword());
        }

        // The payload is added only when the caller asks for it and the user has one. With a null
        // user payload, the groups are dropped too.
        if (includePayload && user.getPayload() != null)
        {
            // The group suffix starts empty, so without groups the payload is exactly
            // user.getPayload().
            String groupString = "";
            //Don't add the groups if we don't get anything.
            if ( groups != null && groups.getGroups() != null )
            {
                groupString += ";groups,";
                // getGroupNames() and getGroups() are read at the same index, so the groups array
                // must be at least as long as the names array. For example, names A, B, C with the
                // user in A and C give ;groups,A|C|, including the trailing bar.
                for( int i = 0; i < groups.getGroupNames().length; i++ )
                {
                    if ( groups.getGroups()[i].userInGroup() )
                    {
                        groupString +=String.format("%s|", groups.getGroupNames()[i]);
                    }

                }
            }
            //Append the payload + groups
            b.appendQueryParameter("payload", user.getPayload() + String.format("%s",groupString));
        }
        // Returns the builder rather than a Uri, so each caller still has to call build() and
        // attach the result to its QueryInfo.
        return b;
    }

    /**
     * Return a Uri containing the scheme://authority/path and the method off of it.
     *
     * @param info         - Information about Scheme, Authority, and Path
     * @param method       - The method to append to the path
     * @param securityToken- The security token to add
     * @return - Uri with the scheme, authority, path and method and security token
     */
    protected static Uri.Builder buildUriWithSecToken(UriInfo info, String method, String securityToken) {

        // The token check runs after the base builder is made. A null token throws
        // UnsupportedOperationException with no message. When the token is present, it is always
        // the first query parameter, ahead of anything the callers add.
        Uri.Builder b = buildUriBeginning(info, method);
        if (securityToken == null)
            throw new UnsupportedOperationException();
        else
            b.appendQueryParameter("token", securityToken);
        return b;
    }

    /**
     * Return a Uri containing the scheme://authority/path and the method off of it.
     *
     * @param info   - Information about Scheme, Authority, and Path
     * @param method - The method to append to the path
     * @return - Uri with the scheme, authority, path and method
     */
    protected static Uri.Builder buildUriBeginning(UriInfo info, String method) {
        Uri.Builder b = new Uri.Builder();
        // encodedAuthority and encodedPath take their values as already escaped. The method is
        // joined to the path with '/', so path drarivio/api.led and method getEvent give
        // drarivio/api.led/getEvent.
        return b.scheme(info.getScheme())
                .encodedAuthority(info.getAuthority())
                .encodedPath(info.getPath() + "/" + method);
    }

    /**
     * Return a Uri containing the scheme://authority/path
     *
     * @param info - Information about Scheme, Authority, and Path
     * @return - Uri with the scheme, authority, and path
     */
    public static Uri getUri(UriInfo info) {
        // Passing an empty method leaves a trailing slash, for example drarivio/api.led/.
        // UriInfo.toString builds the same URI without that slash.
        return buildUriBeginning(info, "").build();
    }

    /**
     * This is uses by the buildUriXXX functions and contain the scheme, authority, and path.
     * It is the starting point to the API Url. For Example:
     * https://api.example:8080/drarivio/api.led
     * This contains the scheme(https), authority(api.example:8080), and path(drarivio/api.led)
     */
    public static class UriInfo {

        public String getScheme() {
            return scheme;
        }

        public void setScheme(String scheme) {
            this.scheme = scheme;
        }

        public String getAuthority() {
            return authority;
        }

        public void setAuthority(String authority) {
            this.authority = authority;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        /**
         * These fields are package-private and mutable through the setters. Builders read them on
         * every call, so a change affects only URIs built afterwards.
         */
        String scheme;
        String authority;
        String path;

        public UriInfo(String scheme, String authority, String path) {
            this.scheme = scheme;
            this.authority = authority;
            this.path = path;
        }

        @Override
        public String toString() {
            Uri.Builder b = new Uri.Builder();
            b.scheme(scheme);
            b.encodedAuthority(authority);
            b.encodedPath(path);
            return b.build().toString();
        }
    }

    /**
     * Pairs a built Uri with the status integers the caller expects. The builders in this class
     * create it first and attach the Uri last.
     */
    public static class QueryInfo {
        /**
         * Starts as the single code 200, and no setter or constructor argument changes it.
         */
        Integer[] expectedServerCodes = {200};
        Integer[] expectedStatus;
        private Uri drarivioUri;

        public QueryInfo(Integer... integers) {

            // The varargs array is stored as given. QueryInfo(0) gives the array [0], and a call
            // with no arguments gives an empty array, not null.
            expectedStatus = integers;
        }

        public Uri getDrarivioUri() {
            return drarivioUri;
        }

        /**
         * Returns the stored array itself, so any change a caller makes to the array is seen by
         * this QueryInfo.
         */
        public Integer[] getExpectedStatus() {
            return expectedStatus;
        }

        public Integer[] getExpectedServerCodes() {
            return expectedServerCodes;
        }

        public void setDrarivioUri(Uri drarivioUri) {
            this.drarivioUri = drarivioUri;
        }
    }
}
