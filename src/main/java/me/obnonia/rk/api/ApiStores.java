/*
 * Declares the Retrofit service for the backend, with one method per endpoint under /miami/api.
 * Each method returns an RxJava Observable of the parsed HttpResponse. Paths are split into public
 * and private segments. POST endpoints take an untyped Map as the request body, which the
 * converter configured on the Retrofit instance serializes. GET endpoints pass their arguments as
 * query parameters. Because HttpResponse is used raw here, its content has no declared type, and
 * callers must read it as whatever the converter produced.
 */
package me.obnonia.rk.api;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * api接口
 */
public interface ApiStores {
    /**
     * The body Map is raw, so neither key nor value types are checked at compile time; a wrong or
     * missing field only shows up in the server reply.
     */
    @POST("/miami/api/public/login/mobile")
    Observable<HttpResponse> login(@Body Map params);

    /**
     * Logout is a parameterless GET under the private segment, while login and its code request
     * sit under the public one.
     */
    @GET("/miami/api/private/login/logout")
    Observable<HttpResponse> logout();

    @POST("/miami/api/public/login/verificationCode")
    Observable<HttpResponse> requestLoginVerity(@Body Map params);

    @GET("/miami/api/public/banner/home")
    Observable<HttpResponse> getHomeBanner();

    @GET("/miami/api/public/oss/getToken")
    Observable<HttpResponse> getOssContent();

    @GET("/miami/api/public/discipline/list/v2")
    Observable<HttpResponse> getDisciplineList();

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null disciplineOpenId sends
     * the request without that key, while an empty string is sent as disciplineOpenId= with no
     * value.
     */
    @GET("/miami/api/public/subject/list")
    Observable<HttpResponse> getSubjectList(@Query("disciplineOpenId") String disciplineOpenId);

    //新闻
    @GET("/miami/api/public/information/type")
    Observable<HttpResponse> getInformationType(@Query("disciplineOpenId") String disciplineOpenId);

    /**
     * Both filters follow the same null rule: a null type is dropped from the query string rather
     * than sent empty.
     */
    @GET("/miami/api/public/information/list")
    Observable<HttpResponse> getInformationList(@Query("disciplineOpenId") String disciplineOpenId, @Query("type") String type);

    /**
     * The Java parameter is called id, but it goes out under the openId query key.
     */
    @GET("/miami/api/public/information/detail")
    Observable<HttpResponse> getInformationDetail(@Query("openId") String id);

    /**
     * bannerPlacement selects which banner set is listed; like disciplineOpenId, it is omitted
     * when null.
     */
    @GET("/miami/api/public/banner/list")
    Observable<HttpResponse> getBannerList(@Query("disciplineOpenId") String disciplineOpenId, @Query("bannerPlacement") String bannerPlacement);

    @POST("/miami/api/private/agreement/empower")
    Observable<HttpResponse> agreementEmpower(@Body Map params);

    @GET("/miami/api/public/banner/examinationResult")
    Observable<HttpResponse> getExaminationResultBanner();

    @GET("/miami/api/public/banner/exercise")
    Observable<HttpResponse> getExerciseBanner(@Query("subjectOpenId") String subjectOpenId);

    @GET("/miami/api/public/config/getAppTabs")
    Observable<HttpResponse> getAppTabsConfig();

    @GET("/miami/api/public/config/multiConfig")
    Observable<HttpResponse> multiConfig();

    @GET("/miami/api/public/config/getCourse")
    Observable<HttpResponse> getCourseUrl();

    @GET("/miami/api/public/config/share")
    Observable<HttpResponse> getShare();

    @GET("/miami/api/public/config/getReport")
    Observable<HttpResponse> getReportConfig();

    @GET("/miami/api/public/config/update")
    Observable<HttpResponse> getAppInfo();

    @POST("/miami/api/private/report/event")
    Observable<HttpResponse> xisaiReportEvent(@Body Map params);

    /**
     * This endpoint and the frame and content variants below each post their own body map to a
     * separate path; nothing here ties their parameters together.
     */
    @POST("/miami/api/private/exercise/get")
    Observable<HttpResponse> getExercise(@Body Map params);

    @POST("/miami/api/private/exercise/get/frame")
    Observable<HttpResponse> getExerciseFrame(@Body Map params);

    @POST("/miami/api/private/exercise/get/content")
    Observable<HttpResponse> getExerciseContent(@Body Map params);

    //收藏
    @GET("/miami/api/private/collect/view/get")
    Observable<HttpResponse> getCollection(@Query("subjectOpenId") String subjectOpenId);

    /**
     * This and the wrong-question operation below use parallel operate/v2 paths, and each carries
     * its operation only in the body map.
     */
    @POST("/miami/api/private/collect/operate/v2")
    Observable<HttpResponse> collect(@Body Map params);

    //错题
    @GET("/miami/api/private/wrong/view/get")
    Observable<HttpResponse> getWrong(@Query("subjectOpenId") String subjectOpenId);

    @POST("/miami/api/private/wrong/operate/v2")
    Observable<HttpResponse> wrong(@Body Map params);

    @POST("/miami/api/private/wrong/feedBack")
    Observable<HttpResponse> wrongFeedBack(@Body Map params);

    /**
     * Removes several wrong-question entries in one POST; which entries are removed is carried in
     * the body map.
     */
    @POST("/miami/api/private/wrong/batchRemove")
    Observable<HttpResponse> batchRemoveWrong(@Body Map params);

    @POST("/miami/api/private/opinion/feedBack")
    Observable<HttpResponse> opinionFeedback(@Body Map params);

    //全真模拟
    @GET("/miami/api/private/mock/list")
    Observable<HttpResponse> getMockList(@Query("pageNumber") int pageNumber, @Query("pageSize") int pageSize, @Query("subjectOpenId") String subjectOpenId);

    /**
     * Prepare, get and submit each post a body map, whereas the review call below takes only the
     * mock's openId as a query parameter.
     */
    @POST("/miami/api/private/mock/prepare")
    Observable<HttpResponse> getMockPre(@Body Map params);

    @POST("/miami/api/private/mock/get")
    Observable<HttpResponse> getMock(@Body Map params);

    @POST("/miami/api/private/mock/submit")
    Observable<HttpResponse> submitMock(@Body Map params);

    @GET("/miami/api/private/mock/review")
    Observable<HttpResponse> getMockReview(@Query("mockOpenId") String mockOpenId);

    /**
     * A public lookup; a null type is dropped from the query, so the server receives only
     * subjectOpenId.
     */
    @GET("/miami/api/public/layers/get")
    Observable<HttpResponse> getLayer(@Query("subjectOpenId") String subjectOpenId, @Query("type") String type);

    /**
     * Action logging goes out as a GET with every value in the query string. Because result is a
     * boxed Boolean, null omits it, while true or false are sent as text. layerId is sent under
     * the layerOpenId key.
     */
    @GET("/miami/api/private/user/actionLog")
    Observable<HttpResponse> setActionLog(@Query("subjectOpenId") String subjectOpenId, @Query("action") String action,
                                          @Query("exercise") String exercise, @Query("result") Boolean result,
                                          @Query("layerOpenId") String layerId);

    /**
     * Declared as a POST with no body, query or header parameter.
     */
    @POST("/miami/api/private/written/off")
    Observable<HttpResponse> setWriteOff();

    /**
     * The user's openId is passed explicitly as a query parameter for both card calls rather than
     * read from any session state here.
     */
    @GET("/miami/api/private/user/open/card/url")
    Observable<HttpResponse> equityCardBuyUrl(@Query("userOpenId") String userOpenId);

    @GET("/miami/api/private/user/card/info")
    Observable<HttpResponse> equityCardStatus(@Query("userOpenId") String userOpenId);

    @GET("/miami/api/private/user/card/pages/url")
    Observable<HttpResponse> vipBagList();

    /**
     * Filtered by scene, bundle id and channel id; any argument that is null is left out of the
     * query string.
     */
    @GET("/miami/api/public/agreement/getProtocolsByScene")
    Observable<HttpResponse> getProtocolsByScene(@Query("scene") String scene, @Query("appBundleId") String appBundleId, @Query("cid") String cid);

    @POST("/miami/api/private/practice/local/manifest")
    Observable<HttpResponse> practiceLocalManifest(@Body Map params);

    /**
     * The two custom headers are taken from the arguments; Retrofit skips a header whose value is
     * null, so both values must be non-null for both headers to be sent.
     */
    @POST("/miami/api/private/practice/local/content/batch")
    Observable<HttpResponse> practiceLocalContent(@Body Map params,
            @Header("X-Practice-Key") String practiceKey,
            @Header("X-Practice-Lane") String practiceLane);

}
