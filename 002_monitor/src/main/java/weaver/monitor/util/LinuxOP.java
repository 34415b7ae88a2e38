package weaver.monitor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weaver.monitor.common.RuntimeUtil;

public class LinuxOP {

	/**
	 * 获取java进程的java绝对路径
	 * @param pix 第二级xml的id
	 * @param pid 操作系统进程号
	 * @return
	 */
	public static String getJdkPath(String pix,String pid) {
		return psPid(pix,pid,7);
	}
	/**
	 * 获取深中间件/知件的pid
	 * @param pix 第二级xml的id
	 * @param pid 操作系统进程号
	 * @return
	 */
	public static String getWpid(String pix,String pid) {
		return psPid(pix,pid,2);
	}
	/**
	 * 执行进程查询
	 * @param pix 第二级xml的id
	 * @param pid 操作系统进程号
	 * @param index ps -ef 输出行中要取的列下标
	 * @return
	 */
	public static String psPid(String pix,String pid,int index) {
		try {
			// Empty text and the literal text "null" skip the shell call and yield null.
			if(!"".equals(pid) && !"null".equals(pid)) {
				// One script file per pix; each call rewrites it before running it.
				String shellPath = RuntimeUtil.E_MONITOR_ROOT_PATH+"/app/cmd/"+pix+"_ps_ef_grep_pid.sh";
				// 单引号包裹，防止pid中的字符被shell解释
				String runp = "ps -ef|grep '"+String.valueOf(pid).replace("'", "'\\''")+"'";
				UtilShell.getInstance().buildShellFile(runp, shellPath);
				List<String> cmds = new ArrayList<>();
				cmds.add("sh");
				cmds.add(shellPath);
				String lineS = "@";
				// The "@" separator passed here must match the one used to split the result below.
				String result = UtilShell.getInstance().doLinuxShell(cmds,null,lineS,3000L,"ps -ef|grep pid");
				List<String> reslist = Arrays.asList(result.split(lineS));
				for(String line:reslist) {
					// Lines holding "grep" are skipped so the grep process itself is not matched.
					if(line.contains("grep")) {
						continue;
					}
					List list = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
					// Only the line whose PID column is pid counts: its digits may also stand in a
					// longer pid, or in the PPID column of its children.
					if(!String.valueOf(pid).equals(list.get(1))) {
						continue;
					}
					// Fields are indexed from 0 in ps -ef output (UID PID PPID C STIME TTY TIME
					// CMD), so 2 is the parent pid and 7 the executable of the command. A short
					// line throws, which is caught and returned as null.
					return (String) list.get(index);
				}
				return null;
			}else {
				return null;
			}
			
			
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	/**
	 * 根据pid杀掉一个进程
	 * @param pid
	 * @return
	 */
	public static boolean kill(String pid) {
		Runtime rt = Runtime.getRuntime();
		Process p = null;
		try {
			// Returns false only when the command prints a line on standard output; standard error
			// is not read, and an IOException also returns true.
			p = SecurityProcessProxy.runtimeExec("kill -9 "+pid);
			InputStream stin = p.getInputStream();
			BufferedReader br = null;
			br = new BufferedReader(new InputStreamReader(stin,"gb2312"));
			String line = null;
			if ((line = br.readLine()) != null) {
				return false;
			}else{
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * 执行Linux命令
	 *
	 * @param cmd
	 * @return
	 */
	public static String doLinuxShellLocal(String cmd) {
		Runtime rt = Runtime.getRuntime();
		Process process = null;
		StringBuffer succResult = null;
		StringBuffer failResult = null;
		InputStream succ = null;
		InputStream fail = null;
		try {
			// Running through /bin/sh -c lets cmd use pipes and redirects.
			String[] cmds = {"/bin/sh", "-c", cmd};
			process = SecurityProcessProxy.runtimeExec(cmds);
			succ = process.getInputStream();
			fail = process.getErrorStream();
			String line = "";
			succResult = new StringBuffer();
			failResult = new StringBuffer();

			// Lines are concatenated without separators, standard output first and then standard
			// error. Standard error is read on its own thread, so a full error pipe does not stall
			// the command.
			final StringBuffer failLines = failResult;
			final BufferedReader failBufferedReader = new BufferedReader(new InputStreamReader(fail));
			Thread failReader = new Thread(() -> {
				try {
					String failLine;
					while ((failLine = failBufferedReader.readLine()) != null) {
						failLines.append(failLine);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			});
			failReader.start();
			BufferedReader succBufferedReader = new BufferedReader(new InputStreamReader(succ));
			while ((line = succBufferedReader.readLine()) != null) {
				succResult.append(line);
			}

			try {
				failReader.join();
				process.waitFor();
			}catch (InterruptedException e1){
				System.out.println("命令执行异常:"+cmd);
				e1.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				succ.close();
				fail.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			process.destroy();
		}

		String result = "";
		if (succResult != null) {
			result = result + succResult.toString();
		}
		if (failResult != null) {
			result = result + failResult.toString();
		}
		// The login banner text is removed from the combined output.
		return result.replace("Authorized users only. All activities may be monitored and reported.", "");
	}
}
