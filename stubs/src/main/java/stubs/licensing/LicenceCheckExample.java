package stubs.licensing;

import com.brireria.licensing.client.ILicenseChecker;
import com.brireria.licensing.client.LicenseProtectedBean;

import java.util.Map;

import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Example of the licence check: loads a Spring context (by default stubs/licence-example.xml) with
 * licence-protected beans, the licence checker and the licence server stand-in, and prints what
 * the checker answers.
 */
public class LicenceCheckExample {

	/** A bean that needs the licences it is given. */
	public static class ProtectedBean implements LicenseProtectedBean {
		private Map<String, Integer> requiredLicenses;

		public Map<String, Integer> getRequiredLicenses() {
			return requiredLicenses;
		}

		public void setRequiredLicenses(Map<String, Integer> requiredLicenses) {
			this.requiredLicenses = requiredLicenses;
		}
	}

	public static void main(String[] args) {
		FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(
				args.length > 0 ? args[0] : "stubs/licence-example.xml");
		ILicenseChecker checker = context.getBean(ILicenseChecker.class);
		System.out.println("checkLicenses: " + checker.checkLicenses());
		System.out.println("checkLicensesForLicenseHelper: " + checker.checkLicensesForLicenseHelper());
		System.out.println("getMaxDeviceNumberPerLicense: " + checker.getMaxDeviceNumberPerLicense());
		context.close();
	}
}
