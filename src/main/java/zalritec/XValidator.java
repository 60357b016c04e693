/*
 * Declares report fetching by URI or by file, and checking a document list.
 */
package zalritec;

import java.util.ArrayList;

interface XValidator {
    String checkByUri(String uri);
    String checkByFile(String filepath);
    int check(ArrayList documents);    
}
