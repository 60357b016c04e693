/*
 * Command-line entry: the first argument is the validator base URL, later ones are documents, and
 * the process exits with check's result.
 */
package zalritec;

import java.util.ArrayList;

public class Runner {
	public static void main(String[] args) {
		ArrayList documents = new ArrayList();
		boolean isW3C = false;
		int exitCode = 0;
		
		// Starts at 1 to skip the URL; "--w3c" in any later position selects W3CValidator.
		for (int i=1;i<args.length;i++) {
			if (args[i].equals("--w3c")) {
				isW3C = true;
			} else {
				documents.add(args[i]);
			}
		}
		
		if (isW3C) {
			W3CValidator validator = new W3CValidator(args[0]);
			exitCode = validator.check(documents);
		} else {
			NuValidator validator = new NuValidator(args[0]);
			exitCode = validator.check(documents);
		}
		System.exit(exitCode);
	}
}
