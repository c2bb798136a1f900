/*
 * Runs V2CloudRoleDefinitionTest through a nested TestNG instance and asserts that exactly 16
 * tests passed and none failed or was skipped.
 */
package parity.coop;

import org.testng.Assert;
import org.testng.TestListenerAdapter;
import org.testng.TestNG;
import org.testng.annotations.Test;

public class V2CloudRoleDefinitionSuiteTest {
  @Test
  public void allChecksPassAgainstTheStandIn() {
    TestListenerAdapter results = new TestListenerAdapter();
    // Passing false turns off TestNG's default listeners, so the nested run writes no reports.
    TestNG testng = new TestNG(false);
    testng.setTestClasses(new Class[] {V2CloudRoleDefinitionTest.class});
    testng.addListener(results);
    testng.run();
    Assert.assertEquals(results.getPassedTests().size(), 16);
    Assert.assertEquals(results.getFailedTests().size() + results.getSkippedTests().size(), 0);
  }
}
