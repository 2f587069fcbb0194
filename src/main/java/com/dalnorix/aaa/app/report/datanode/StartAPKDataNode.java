/*
 * Startup report record with no fields beyond the fixed pair "luncher"/"startup".
 */
package com.dalnorix.aaa.app.report.datanode;

public class StartAPKDataNode extends BaseDataNode {

   public StartAPKDataNode() {
       super("luncher","startup");
   }


}
