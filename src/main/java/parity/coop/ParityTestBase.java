/*
 * Runs a metadata service for each TestNG test class and gives subclasses a Retrofit MdsClient
 * wired to its port. The client sends the superuser's Basic credentials on each request, and
 * stopMds runs even after failed tests because alwaysRun is set.
 */
package parity.coop;

import java.io.IOException;

import mds.MetadataService;
import okhttp3.OkHttpClient;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import utils.MdsTestUtil;

public abstract class ParityTestBase {
  private MetadataService mds;
  protected int actualMdsPort;
  protected MdsClient suClient;

  @BeforeClass
  public void startMds() throws IOException {
    mds = new MetadataService("cloud_rbac_roles.json", "mds", "mds");
    actualMdsPort = mds.port();
    String suAuthHeader = MdsTestUtil.basicAuthHeader("mds", "mds");
    // The interceptor adds the header to each request, so MdsClient methods need no credentials
    // argument.
    OkHttpClient http = new OkHttpClient.Builder()
        .addInterceptor(chain -> chain.proceed(
            chain.request().newBuilder().header("Authorization", suAuthHeader).build()))
        .build();
    // Retrofit requires the base URL to end in a slash, hence the trailing one after the port.
    suClient = new Retrofit.Builder()
        .baseUrl("http://localhost:" + actualMdsPort + "/")
        .client(http)
        .addConverterFactory(JacksonConverterFactory.create())
        .build()
        .create(MdsClient.class);
  }

  @AfterClass(alwaysRun = true)
  public void stopMds() {
    mds.stop();
  }
}
