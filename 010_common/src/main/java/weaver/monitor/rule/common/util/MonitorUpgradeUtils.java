/*
 * Generates, but never runs, an upgrade script for the monitoring application and writes it into a
 * cmd directory, choosing its form by platform. Windows gets a PowerShell script; other systems
 * get one of three bash scripts, depending on whether the application runs under Tomcat and,
 * there, whether the persisted tomcatUpgrade setting already equals "1". Each script relaunches
 * itself detached, stops the running application, backs up and recreates scanned/rules, unpacks
 * the package found under updateMaster, restarts the application and renames the used package. The
 * Unix scripts also delete a fixed list of library jars before the restart. Paths are resolved in
 * Java and pasted into the script text, so the file reflects the directory layout at the moment it
 * was generated. After a Unix script is written, files with a fixed name prefix are removed from
 * the updateMaster directory.
 */
package weaver.monitor.rule.common.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;

/**
 * Holds only the static createShell method and keeps no state of its own. Every path comes from
 * RuntimeUtil, AnsibleConfig and PlatformConfigHelper at call time. Apart from the file system,
 * the only thing the method changes is the tomcatUpgrade setting, written through SystemSetting.
 */
public class MonitorUpgradeUtils {

	/**
	 * 升级脚本
	 */
	public static void createShell() {

		// Declared outside the try so the finally block can reach whichever writer a branch
		// opened. It stays null when a branch throws before opening its file, for example when the
		// path check rejects the root, and the finally block then has nothing to close.
		BufferedWriter bw = null;
		// Everything, including the deliberate IllegalArgumentException from the path checks,
		// lands in the handler at the end, which prints the stack trace, so the method always
		// returns normally. A caller cannot tell from the call alone whether a script was written
		// or whether the updateMaster cleanup ran; the printed trace records the failure.
		try {
			// Read once so that all six fields below come from the same instant. The result feeds
			// only the backup directory name in the Unix scripts, and it records when the script
			// was generated, not when it later runs.
			LocalDateTime currentDateTime = LocalDateTime.now();

			// The fields are pulled apart only to hand them to String.format below. getMonthValue
			// returns 1 to 12, so no offset is needed.
			int year = currentDateTime.getYear();
			int month = currentDateTime.getMonthValue();
			int day = currentDateTime.getDayOfMonth();
			// getHour is on the 24-hour clock, 0 to 23, so afternoon times stay distinct from
			// morning ones in the generated name.
			int hour = currentDateTime.getHour();
			int minute = currentDateTime.getMinute();
			// Seconds run 0 to 59 and nanoseconds are dropped, so two calls within the same second
			// produce the same backup suffix.
			int second = currentDateTime.getSecond();

			// Each field is zero-padded to a fixed width, four digits for the year and two for the
			// rest, so the string is 14 digits for four-digit years and sorts in time order as
			// plain text. For example, month 3, day 7, hour 9, minute 5 and second 0 become 03,
			// 07, 09, 05 and 00.
			String dateTimeStr = String.format("%04d%02d%02d%02d%02d%02d", year, month, day, hour, minute, second);

			// Decided by commons-lang3 from the JVM's os.name property. The Windows branch writes
			// a PowerShell script and never looks at the Tomcat check or the tomcatUpgrade flag;
			// every other system gets a bash script chosen by the platform checks below.
			if (SystemUtils.IS_OS_WINDOWS) {
				String filePath = String.format("%s%s%s%s%s" ,RuntimeUtil.getWebAppRootPath(), File.separator,"cmd", File.separator, "updatemaster.ps1");
				// Only a path holder; nothing touches the disk until the writer below opens it.
				File shell = new File(filePath);
				// FileWriter truncates any existing file, so each call replaces the previous
				// script in full rather than appending to it. It encodes with the platform default
				// charset, which decides how any non-ASCII characters in the embedded root path
				// reach the script.
				bw = new BufferedWriter(new FileWriter(shell));
				// The script moves to the parent of its own folder, then relaunches itself once as
				// a hidden, detached powershell process with EM_DETACHED set; the first copy exits
				// after 2 seconds, so the detached copy survives the stop of the application that
				// started it. The copy takes the newest .zip by last write time from updateMaster,
				// falling back to app/updateMaster, and exits 1 if neither holds one. It then
				// stops the service and every process whose path matches the pattern, waits 6
				// seconds, expands the archive, backs up and recreates scanned/rules, restarts the
				// service and renames the zip.
				bw.write("<#\n" +
						"# File: updatemaster.ps1\n" +
						"# Created Date: 2024-05-22\n" +
						"# Author: dev-author\n" +
						"# Contact: <dev-author@mail.example>\n" +
						"# Last Modified: Wednesday May 22nd 2024 9:49:25 am\n" +
						"# Copyright (c) 2024 Example Corp\n" +
						"# It is never too late to be what you might have been.\n" +
						"# Dec:\n" +
						"# -----\n" +
						"# HISTORY:\n" +
						"# Date      \t By\tComments\n" +
						"# ----------\t---\t----------------------------------------------------------\n" +
						"#>\n" +
						"$scriptPath = $MyInvocation.MyCommand.Path\n" +
						"$workingDir = Split-Path -Path $PSScriptRoot -Parent\n" +
						"Set-Location $workingDir\n" +
						"$appRoot = '" + RuntimeUtil.getWebAppRootPath() + "'\n" +
						"$monitorRoot = Split-Path -Path $appRoot -Parent\n" +
						"$unzipLibRoot = Split-Path -Path $monitorRoot -Parent\n" +
						"$monitorRoot = Split-Path -Path $monitorRoot -Parent\n" +
						"$debugFile = '" + RuntimeUtil.getWebAppRootPath() + "/logs/upgrade.log'\n" +
						"if (-not (Test-Path -Path $debugFile)) { New-Item -Path $debugFile -ItemType File -Force | Out-Null }\n" +
						"function Write-DebugLog {\n" +
						"    param([string]$Message)\n" +
						"    Add-Content -Path $debugFile -Value ((Get-Date -Format 'yyyy-MM-dd HH:mm:ss') + ' ' + $Message)\n" +
						"}\n" +
						"Write-DebugLog '==== updateMaster start ===='\n" +
						"if (-not $env:EM_DETACHED) {\n" +
						"    $env:EM_DETACHED = '1'\n" +
						"    $argumentList = @('-NoProfile', '-ExecutionPolicy', 'Bypass', '-File', \"`\"$scriptPath`\"\")\n" +
						"    Write-DebugLog '[STEP] start detached powershell process'\n" +
						"    Start-Process -FilePath 'powershell.exe' -ArgumentList $argumentList -WorkingDirectory $workingDir -WindowStyle Hidden\n" +
						"    Start-Sleep -Seconds 2\n" +
						"    exit 0\n" +
						"}\n" +
						"Write-DebugLog '[STEP] detached process entered'\n" +
						"# Find the first .zip file in the app/updateMaster directory\n" +
						"Write-DebugLog '[STEP] locating zip package'\n" +
						"$updateMasterDir = Join-Path $appRoot 'updateMaster'\n" +
						"$legacyUpdateMasterDir = Join-Path $appRoot 'app/updateMaster'\n" +
						"$name = $null\n" +
						"if (Test-Path -Path $updateMasterDir) {\n" +
						"    $name = Get-ChildItem -Path $updateMasterDir -Filter \"*.zip\" | Where-Object { $_.Extension -eq '.zip' } | Sort-Object LastWriteTime -Descending | Select-Object -First 1\n" +
						"}\n" +
						"if ($null -eq $name -and (Test-Path -Path $legacyUpdateMasterDir)) {\n" +
						"    $name = Get-ChildItem -Path $legacyUpdateMasterDir -Filter \"*.zip\" | Where-Object { $_.Extension -eq '.zip' } | Sort-Object LastWriteTime -Descending | Select-Object -First 1\n" +
						"}\n" +
						"if ($null -eq $name) {\n" +
						"    Write-DebugLog ('[ERROR] no zip package found, checked: ' + $updateMasterDir + ' ; ' + $legacyUpdateMasterDir)\n" +
						"    exit 1\n" +
						"}\n" +
						"Write-DebugLog ('[STEP] found zip: ' + $name.FullName)\n" +
						"$processes = Get-Process\n" +
						"\n" +
						"# Filter processes that have 'e-monitor' in their path\n" +
						"$eMonitorProcesses = @()\n" +
						"\n" +
						"foreach ($process in $processes) {\n" +
						"    try {\n" +
						"        # Get the process path\n" +
						"        $processPath = $process.Path\n" +
						"    }\n" +
						"    catch {\n" +
						"        # If the path property is not accessible, continue to the next process\n" +
						"        continue\n" +
						"    }\n" +
						"\n" +
						"    # Check if the path contains 'e-monitor'\n" +
						"    if ($processPath -like '*e-monitor*') {\n" +
						"        $eMonitorProcesses += $process\n" +
						"    }\n" +
						"}\n" +
						"\n" +
						"# Output the filtered processes\n" +
						"\n" +
						"\n" +
						"try {\n" +
						"    Write-DebugLog '[STEP] stopping service weaver_emonitor'\n" +
						"    Stop-Service weaver_emonitor -Force -NoWait 2>&1 | Out-File -Append -FilePath $debugFile\n" +
						"    foreach ($process in $eMonitorProcesses) {\n" +
						"        Write-DebugLog ('[STEP] stopping process: ' + $process.Name + ' (' + $process.Id + ')')\n" +
						"        Stop-Process  $($process.Id) -Force 2>&1 | Out-File -Append -FilePath $debugFile\n" +
						"        Write-DebugLog '----------'\n" +
						"    }\n" +
						"    Write-DebugLog '[STEP] stop commands submitted'\n" +
						"}\n" +
						"catch {\n" +
						"    Write-DebugLog ('[WARN] stop service/process failed: ' + $_.Exception.Message)\n" +
						"}\n" +
						"# Run the stop.sh script\n" +
						"\n" +
						"\n" +
						"# Wait for 6 seconds\n" +
						"Write-DebugLog '[STEP] sleep 6s waiting for stop'\n" +
						"Start-Sleep -Seconds 6\n" +
						"\n" +
						"# Append the name of the zip file to debug.txt\n" +
						"$name | Out-File -Append -FilePath $debugFile\n" +
						"\n" +
						"# Unzip the file into the parent directory and append the output to debug.txt\n" +
						"Write-DebugLog '[STEP] expand archive to parent directory'\n" +
						"Write-DebugLog ('[STEP] expand target: ' + $monitorRoot)\n" +
						"Expand-Archive -Path $name.FullName -DestinationPath $monitorRoot -Force 2>&1 | Out-File -Append -FilePath $debugFile\n" +
						"Write-DebugLog '[STEP] expand archive finished'\n" +
						"\n" +
						"# Wait for 3 seconds\n" +
						"Write-DebugLog '[STEP] sleep 3s after expand archive'\n" +
						"Start-Sleep -Seconds 3\n" +
						"\n" +
						"# Move the rules directory to a backup location with timestamp\n" +
						"$timestamp = Get-Date -Format \"yyyyMMddHHmmss\"\n" +
						"Write-DebugLog ('[STEP] backup rules dir to app/scanned/rules_back_' + $timestamp)\n" +
						"Move-Item -Path (Join-Path $appRoot 'scanned/rules') -Destination (Join-Path $appRoot ('scanned/rules_back_' + $timestamp)) 2>&1 | Out-File -Append -FilePath $debugFile\n" +
						"\n" +
						"# Wait for 3 seconds\n" +
						"Write-DebugLog '[STEP] sleep 3s after backup rules dir'\n" +
						"Start-Sleep -Seconds 3\n" +
						"\n" +
						"# Create a new rules directory\n" +
						"Write-DebugLog '[STEP] create rules directory'\n" +
						"New-Item -Path (Join-Path $appRoot 'scanned/rules') -ItemType Directory -Force 2>&1 | Out-File -Append -FilePath $debugFile\n" +
						"\n" +
						"# Unzip the lib_tomcat.zip package before starting the service\n" +
						"if (Test-Path -Path (Join-Path $unzipLibRoot 'lib_tomcat.zip')) {\n" +
						"    Write-DebugLog '[STEP] unzip lib_tomcat.zip'\n" +
						"    Expand-Archive -Path (Join-Path $unzipLibRoot 'lib_tomcat.zip') -DestinationPath $unzipLibRoot -Force 2>&1 | Out-File -Append -FilePath $debugFile\n" +
						"    Write-DebugLog '[STEP] unzip lib_tomcat.zip finished'\n" +
						"} else {\n" +
						"    Write-DebugLog '[WARN] lib_tomcat.zip not found, skip unzip'\n" +
						"}\n" +
						"\n" +
						"try {\n" +
						"    Write-DebugLog '[STEP] starting service weaver_emonitor'\n" +
						"    Start-Service weaver_emonitor 2>&1 | Out-File -Append -FilePath $debugFile\n" +
						"    Write-DebugLog '[STEP] start service command submitted'\n" +
						"}\n" +
						"catch {\n" +
						"    Write-DebugLog ('[WARN] start service failed: ' + $_.Exception.Message)\n" +
						"}\n" +
						"\n" +
						"\n" +
						"# Rename the zip file by appending \"_1\" to its name\n" +
						"Write-DebugLog '[STEP] rename zip package'\n" +
						"Rename-Item -Path $name.FullName -NewName ($name.FullName + \"_$timestamp\") 2>&1 | Out-File -Append -FilePath $debugFile\n" +
						"\n" +
						"# Set permissions for the cmd directory\n" +
						"Write-DebugLog '[STEP] grant permissions to app/cmd'\n" +
						"icacls (Join-Path $appRoot 'cmd') /grant Everyone:(OI)(CI)(RX) 2>&1 | Out-File -Append -FilePath $debugFile\n" +
						"Write-DebugLog '[DONE] updateMaster finished'\n");
				// In the generated script, monitorRoot and unzipLibRoot both resolve to the
				// grandparent of the application root. For C:\m\x\app, the first Split-Path gives
				// C:\m\x and the next gives C:\m, so the package and lib_tomcat.zip are expanded
				// into C:\m and must hold paths relative to that level. The zip is renamed with a
				// _timestamp suffix, so its extension no longer equals .zip and the next run skips
				// it.
				bw.flush();
				// Closed here rather than only in finally so the file is complete as soon as this
				// branch ends; the second close in finally then has no effect. This branch neither
				// cleans the updateMaster directory nor uses dateTimeStr, because the script
				// builds its own backup timestamp with Get-Date when it runs.
				bw.close();
			}else {
				// Checked only off Windows. True selects the two scripts that stop and start
				// through files beside getMonitorPath() and log there. False selects the script
				// driven by monitorMidPath and E_MONITOR_ROOT_PATH.
				if(PlatformConfigHelper.isTomcat()) {
					// Read once for the check only. The script text below calls
					// getWebAppRootPath() again for every path, so the check holds only as long as
					// that method keeps returning the same value.
					String webAppRoot = RuntimeUtil.getWebAppRootPath();
					// Rejects a root containing a semicolon, a pipe, an ampersand or any
					// whitespace, characters that would split or chain commands where the path is
					// pasted unquoted into the mv, mkdir and chmod lines. For example, /opt/app
					// passes, while /opt/my app fails on the space.
					if (webAppRoot.matches(".*[;|&\\s].*")) {
						// The message says the path contains illegal characters. The outer catch
						// prints and absorbs the exception, so no script is written, no files are
						// deleted and the flag is left as it was.
						throw new IllegalArgumentException("路径包含非法字符！");
					}
					// Chooses between two near-identical scripts by a persisted flag. When
					// tomcatUpgrade already equals "1", this branch writes the variant without the
					// lib_tomcat.zip step. Otherwise the else branch writes the variant with that
					// step and then sets the flag, so on a fresh system the first successful call
					// gets lib_tomcat.zip and later calls do not. A missing setting simply
					// compares false here.
					if("1".equals(SystemSetting.getProperty("tomcatUpgrade"))) {
						// Same file as the else branch, root/cmd/updateMaster.sh, so each variant
						// overwrites the other. The script's relaunch step looks for exactly this
						// file name in its own directory, so the name here and in the script text
						// must stay in step.
						String filePath = String.format("%s%s%s%s%s" ,RuntimeUtil.getWebAppRootPath(), File.separator,"cmd", File.separator, "updateMaster.sh");
						// Only a path holder; the writer below creates or truncates the file.
						File shell = new File(filePath);
						// Truncates as on Windows. From here on, a failure leaves a partial or
						// empty script on disk, and the finally block closes the writer.
						bw = new BufferedWriter(new FileWriter(shell));
						// Picked at generation time: if stopMonitorUpgrade.sh exists in
						// getMonitorPath(), the script stops through it, otherwise through
						// stop.sh. The choice is baked into the text, so adding or removing that
						// file later has no effect until the script is regenerated. The script
						// chmods it by absolute path but runs it as ./ relative to its working
						// directory.
						String stopShell = new File(RuntimeUtil.getMonitorPath(),
								"stopMonitorUpgrade.sh").exists() ? "stopMonitorUpgrade.sh" : "stop.sh";
						// The script sends all its output to getMonitorPath()/logs/upgrade.log. On
						// first run, with EM_DETACHED unset, it relaunches itself through nohup
						// and setsid in a new session and exits after 2 seconds, so the copy
						// outlives the application being stopped; the copy also ignores TERM, HUP,
						// INT and QUIT. It then starts the stop script in the background and finds
						// the .zip under app/updateMaster. It moves scanned/rules to rules_back_
						// plus dateTimeStr, recreates it, waits 15 seconds for the stop, unzips
						// into ../, fixes modes, deletes the listed jars, starts the application,
						// renames the zip and opens up cmd.
						bw.write("#!/bin/bash\n" +
								"timestamp=$(date '+%F %T')\n" +
								"echo \"==== ${timestamp} updateMaster ====\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"exec >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log 2>&1\n" +
								"if [ -z \"$EM_DETACHED\" ]; then\n" +
								"  export EM_DETACHED=1\n" +
								"  script_dir=\"$(cd \"$(dirname \"$0\")\" && pwd)\"\n" +
								"  nohup setsid bash \"${script_dir}/updateMaster.sh\" \"$@\" </dev/null >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log 2>&1 &\n" +
								"  sleep 2\n" +
								"  exit 0\n" +
								"fi\n" +
								"# Ignore termination signals so stop.sh cannot kill this script\n" +
								"trap '' TERM HUP INT QUIT\n" +
								"echo \"[$(date '+%F %T')] [STEP] chmod "+stopShell+"\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"chmod 755 -R "+RuntimeUtil.getMonitorPath()+"/"+stopShell+"\n" +
								"echo \"[$(date '+%F %T')] [STEP] stop start (async)\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"( ./"+stopShell+" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log 2>&1 & )\n" +
								"echo \"[$(date '+%F %T')] [STEP] stop triggered (async)\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"name=$(find app/updateMaster -name \"*.zip\")\n" +
								"echo \"[$(date '+%F %T')] [STEP] found zip: ${name}\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n"+
								"echo \"[$(date '+%F %T')] [STEP] backup rules dir\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"mv "+RuntimeUtil.getWebAppRootPath()+"/scanned/rules "+RuntimeUtil.getWebAppRootPath()+"/scanned/rules_back_"+dateTimeStr+"\n" +
								"echo \"[$(date '+%F %T')] [STEP] mkdir rules dir\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"mkdir "+RuntimeUtil.getWebAppRootPath()+"/scanned/rules\n" +
								"echo \"[$(date '+%F %T')] [STEP] sleep 15s waiting for stop\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"sleep 15s\n" +
								"echo \"[$(date '+%F %T')] [STEP] unzip ${name}\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"unzip -o ${name}  -d  ../\n"+
								"echo \"[$(date '+%F %T')] [STEP] unzip done, sleep 3s\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"sleep 3s\n"+
								"echo \"[$(date '+%F %T')] [STEP] chmod start.sh stop.sh\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"chmod 755 -R "+RuntimeUtil.getMonitorPath()+"/"+stopShell+"\n"+
										"chmod 755 -R "+RuntimeUtil.getMonitorPath()+"/startMonitorUpgrade.sh\n"+
										"chmod 755 "+RuntimeUtil.getMonitorPath()+"/stop.sh\n"+
										"chmod 755 "+RuntimeUtil.getMonitorPath()+"/start.sh\n"+
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"amqp-client-5.9.0.jar\" -o \\\n" +
										"  -name \"c3p0-0.9.1.1.jar\" -o \\\n" +
										"  -name \"c3p0-0.9.5.5.jar\" -o \\\n" +
										"  -name \"commons-collections-3.2.1.jar\" -o \\\n" +
										"  -name \"commons-compress-1.21.jar\" -o \\\n" +
										"  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
										"  -name \"commons-configuration-1.10.jar\" -o \\\n" +
										"  -name \"commons-fileupload-1.3.3.jar\" -o \\\n" +
										"  -name \"commons-io-2.11.0.jar\" -o \\\n" +
										"  -name \"commons-io-2.19.0.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"commons-io-2.5.jar\" -o \\\n" +
										"  -name \"commons-lang-2.6.jar\" -o \\\n" +
										"  -name \"commons-lang3-3.11.jar\" -o \\\n" +
										"  -name \"commons-lang3-3.9.jar\" -o \\\n" +
										"  -name \"commons-net-3.3.jar\" -o \\\n" +
										"  -name \"commons-net-3.6.jar\" -o \\\n" +
										"  -name \"dom4j-1.6.1.jar\" -o \\\n" +
										"  -name \"e10-allinone-api-configcommentparser-1.0.0.jar\" -o \\\n" +
										"  -name \"e10-allinone-api-configcommentparser-2.1.9.jar\" -o \\\n" +
										"  -name \"e10-allinone-api-configcommentparser-2.2.11.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"e10-allinone-api-configcommentparser-2.2.3.jar\" -o \\\n" +
										"  -name \"e10-allinone-api-configcommentparser-2.2.5.jar\" -o \\\n" +
										"  -name \"e10-allinone-api-configcommentparser-2.2.6.jar\" -o \\\n" +
										"  -name \"elasticsearch-7.10.2.jar\" -o \\\n" +
										"  -name \"elasticsearch-rest-client-7.10.2.jar\" -o \\\n" +
										"  -name \"fileupload-1.2.2..jar\" -o \\\n" +
										"  -name \"guava-25.0-jre.jar\" -o \\\n" +
										"  -name \"jackson-annotations-2.11.0.jar\" -o \\\n" +
										"  -name \"jackson-annotations-2.18.0.jar\" -o \\\n" +
										"  -name \"jackson-core-2.11.0.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"jackson-core-2.18.0.jar\" -o \\\n" +
										"  -name \"jackson-databind-2.11.0.jar\" -o \\\n" +
										"  -name \"jackson-databind-2.15.3.jar\" -o \\\n" +
										"  -name \"jackson-databind-2.18.0.jar\" -o \\\n" +
										"  -name \"jackson-dataformat-cbor-2.10.4.jar\" -o \\\n" +
										"  -name \"jackson-dataformat-cbor-2.13.4.jar\" -o \\\n" +
										"  -name \"jackson-dataformat-cbor-2.18.0.jar\" -o \\\n" +
										"  -name \"jackson-dataformat-smile-2.10.4.jar\" -o \\\n" +
										"  -name \"jackson-dataformat-smile-2.13.4.jar\" -o \\\n" +
										"  -name \"jackson-dataformat-xml-2.18.0.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"jackson-dataformat-yaml-2.10.4.jar\" -o \\\n" +
										"  -name \"jackson-dataformat-yaml-2.13.4.jar\" -o \\\n" +
										"  -name \"jackson-dataformat-yaml-2.18.0.jar\" -o \\\n" +
										"  -name \"jackson-datatype-jdk8-2.11.4.jar\" -o \\\n" +
										"  -name \"jackson-datatype-jdk8-2.18.0.jar\" -o \\\n" +
										"  -name \"jackson-datatype-jsr310-2.11.4.jar\" -o \\\n" +
										"  -name \"jackson-datatype-jsr310-2.18.0.jar\" -o \\\n" +
										"  -name \"jackson-module-parameter-names-2.11.4.jar\" -o \\\n" +
										"  -name \"jackson-module-parameter-names-2.18.0.jar\" -o \\\n" +
										"  -name \"jakarta.el-3.0.3.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"Java-WebSocket-1.3.5.jar\" -o \\\n" +
										"  -name \"jedis-2.8.0.jar\" -o \\\n" +
										"  -name \"jjwt-0.9.0.jar\" -o \\\n" +
										"  -name \"jna-5.10.0.jar\" -o \\\n" +
										"  -name \"jna-5.13.0.jar\" -o \\\n" +
										"  -name \"jna-5.5.0.jar\" -o \\\n" +
										"  -name \"jna-platform-5.10.0.jar\" -o \\\n" +
										"  -name \"jose4j-0.9.2.jar\" -o \\\n" +
										"  -name \"jsch-0.1.55.jar\" -o \\\n" +
										"  -name \"jsch-0.1.72.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"json-20230227.jar\" -o \\\n" +
										"  -name \"kafka-clients-2.4.1.jar\" -o \\\n" +
										"  -name \"kotlin-stdlib-1.4.20.jar\" -o \\\n" +
										"  -name \"log4j-1.2.14.jar\" -o \\\n" +
										"  -name \"log4j-api-2.17.0.jar\" -o \\\n" +
										"  -name \"log4j-api-2.17.1.jar\" -o \\\n" +
										"  -name \"log4j-api-2.18.0.jar\" -o \\\n" +
										"  -name \"log4j-core-2.17.0.jar\" -o \\\n" +
										"  -name \"log4j-core-2.17.1.jar\" -o \\\n" +
										"  -name \"mongo-java-driver-3.0.4.jar\" -o \\\n" +
										"  -name \"mssql-jdbc-9.1.1.jre8-preview.jar\" -o \\\n" +
										"  -name \"mybatis-plus-core-3.5.1.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"mysql-connector-java-5.1.47.jar\" -o \\\n" +
										"  -name \"nacos-api-1.4.2.jar\" -o \\\n" +
										"  -name \"nacos-client-1.4.2.jar\" -o \\\n" +
										"  -name \"nacos-client-1.4.2.weaver.20230626.jar\" -o \\\n" +
										"  -name \"nacos-client-1.4.2.weaver.20231208.jar\" -o \\\n" +
										"  -name \"nacos-client-2.3.3.weaver.20240299.jar\" -o \\\n" +
										"  -name \"nacos-client-2.4.1.weaver.20240299.jar\" -o \\\n" +
										"  -name \"nacos-common-1.4.2.jar\" -o \\\n" +
										"  -name \"nacos-common-1.4.8.jar\" -o \\\n" +
										"  -name \"oceanbase-client-2.4.0.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"okhttp-3.10.0.jar\" -o \\\n" +
										"  -name \"okhttp-3.12.13.jar\" -o \\\n" +
										"  -name \"okio-1.14.0.jar\" -o \\\n" +
										"  -name \"okio-1.14.1.jar\" -o \\\n" +
										"  -name \"oshi-core-6.1.4.jar\" -o \\\n" +
										"  -name \"poi-ooxml-4.1.2.jar\" -o \\\n" +
										"  -name \"poi-ooxml-5.4.0.jar\" -o \\\n" +
										"  -name \"postgresql-42.5.5.jar\" -o \\\n" +
										"  -name \"postgresql.jar\" -o \\\n" +
										"  -name \"protobuf-java-3.21.12.jar\" -o \\\n" +
										"  -name \"sigar-1.6.4.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"sigar-x86-winnt.lib\" -o \\\n" +
										"  -name \"slf4j-api-1.7.25.jar\" -o \\\n" +
										"  -name \"slf4j-api-1.7.30.jar\" -o \\\n" +
										"  -name \"snakeyaml-1.26.jar\" -o \\\n" +
										"  -name \"snappy-java-1.1.7.3.jar\" -o \\\n" +
										"  -name \"spring-aop-4.3.29.RELEASE.jar\" -o \\\n" +
										"  -name \"spring-aop-5.3.27.jar\" -o \\\n" +
										"  -name \"spring-aop-5.3.39.jar\" -o \\\n" +
										"  -name \"spring-aspects-4.3.29.RELEASE.jar\" -o \\\n" +
										"  -name \"spring-aspects-5.3.27.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"spring-aspects-5.3.39.jar\" -o \\\n" +
										"  -name \"spring-beans-4.3.29.RELEASE.jar\" -o \\\n" +
										"  -name \"spring-beans-5.3.27.jar\" -o \\\n" +
										"  -name \"spring-beans-5.3.39.jar\" -o \\\n" +
										"  -name \"spring-boot-actuator-autoconfigure-2.5.15.jar\" -o \\\n" +
										"  -name \"spring-boot-autoconfigure-2.5.15.jar\" -o \\\n" +
										"  -name \"spring-context-4.3.29.RELEASE.jar\" -o \\\n" +
										"  -name \"spring-context-5.3.27.jar\" -o \\\n" +
										"  -name \"spring-context-5.3.39.jar\" -o \\\n" +
										"  -name \"spring-context-support-5.3.27.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"spring-core-4.3.29.RELEASE.jar\" -o \\\n" +
										"  -name \"spring-core-5.3.27.jar\" -o \\\n" +
										"  -name \"spring-core-5.3.40.weaver202401218.jar\" -o \\\n" +
										"  -name \"spring-core-5.3.41.RELEASE.jar\" -o \\\n" +
										"  -name \"spring-expression-4.3.29.RELEASE.jar\" -o \\\n" +
										"  -name \"spring-expression-5.3.27.jar\" -o \\\n" +
										"  -name \"spring-expression-5.3.39.jar\" -o \\\n" +
										"  -name \"spring-jdbc-4.3.29.RELEASE.jar\" -o \\\n" +
										"  -name \"spring-jdbc-5.3.27.jar\" -o \\\n" +
										"  -name \"spring-jdbc-5.3.39.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"spring-messaging-5.3.39.jar\" -o \\\n" +
										"  -name \"spring-messaging-5.3.3.jar\" -o \\\n" +
										"  -name \"spring-security-config-4.2.3.RELEASE.jar\" -o \\\n" +
										"  -name \"spring-security-config-5.6.4.jar\" -o \\\n" +
										"  -name \"spring-security-core-4.2.3.RELEASE.jar\" -o \\\n" +
										"  -name \"spring-security-core-5.6.4.jar\" -o \\\n" +
										"  -name \"spring-security-core-5.7.12.jar\" -o \\\n" +
										"  -name \"spring-security-core-5.7.14.jar\" -o \\\n" +
										"  -name \"spring-security-core-5.7.16-weaver20250609.jar\" -o \\\n" +
										"  -name \"spring-security-crypto-5.6.4.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"spring-security-web-4.2.3.RELEASE.jar\" -o \\\n" +
										"  -name \"spring-security-web-5.6.4.jar\" -o \\\n" +
										"  -name \"spring-security-web-5.7.10.jar\" -o \\\n" +
										"  -name \"spring-security-web-5.7.8.jar\" -o \\\n" +
										"  -name \"spring-tx-4.3.29.RELEASE.jar\" -o \\\n" +
										"  -name \"spring-tx-5.3.27.jar\" -o \\\n" +
										"  -name \"spring-tx-5.3.39.jar\" -o \\\n" +
										"  -name \"spring-web-4.3.29.RELEASE.jar\" -o \\\n" +
										"  -name \"spring-web-5.3.27.jar\" -o \\\n" +
										"  -name \"spring-web-5.3.39.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"spring-webmvc-4.3.29.RELEASE.jar\" -o \\\n" +
										"  -name \"spring-webmvc-5.3.27.jar\" -o \\\n" +
										"  -name \"spring-websocket-5.3.27.jar\" -o \\\n" +
										"  -name \"spring-websocket-5.3.39.jar\" -o \\\n" +
										"  -name \"spring-websocket-5.3.3.jar\" -o \\\n" +
										"  -name \"tika-core-2.9.2.jar\" -o \\\n" +
										"  -name \"weaver-framework-configcenter-sdk-2.14.0.RELEASE.jar\" -o \\\n" +
										"  -name \"weaver-framework-configcenter-sdk-2.18.0.RELEASE.jar\" -o \\\n" +
										"  -name \"weaver-framework-configcenter-sdk-2.19.0.RELEASE.jar\" -o \\\n" +
										"  -name \"weaver-framework-configcenter-sdk-2.21.0.RELEASE.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"weaver-framework-configcenter-sdk-2.24.0.RELEASE.jar\" -o \\\n" +
										"  -name \"weaver-framework-configcenter-sdk-2.25.0.RELEASE.jar\" -o \\\n" +
										"  -name \"weaver-framework-configcenter-sdk-2.26.0.RELEASE.jar\" -o \\\n" +
										"  -name \"weaver-framework-configcenter-sdk-2.30.0.RELEASE.jar\" -o \\\n" +
										"  -name \"weaver-framework-configcenter-sdk-2.35.0.RELEASE.jar\" -o \\\n" +
										"  -name \"zip4j-2.10.0.jar\" -o \\\n" +
										"  -name \"zt-zip-1.9.jar\" -o \\\n" +
										"  -name \"spring-core-5.3.42.weaver20250327.jar\" -o \\\n" +
										"  -name \"spring-core-5.3.39.jar\" -o \\\n" +
										"  -name \"commons-fileupload-1.5.jar\" -o \\\n" +
										"  -name \"spring-boot-actuator-2.5.15.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete \n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
										"  -name \"easyexcel-core-3.2.1.jar\" -o \\\n" +
										"  -name \"easyexcel-support-3.2.1.jar\" -o \\\n" +
										"  -name \"poi-4.1.2.jar\" -o \\\n" +
										"  -name \"poi-ooxml-schemas-4.1.2.jar\" -o \\\n" +
										"  -name \"xmlbeans-3.1.0.jar\" -o \\\n" +
										"  -name \"ooxml-schemas-1.4.jar\" -o \\\n" +
										"  -name \"mybatis-plus-extension-3.5.1.jar\"  \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"druid-1.2.6.jar\" -o \\\n" +
										"  -name \"log4j-api-2.25.3.jar\" -o \\\n" +
										"  -name \"log4j-core-2.18.0.jar\" -o \\\n" +
										"  -name \"druid-1.2.23.jar\" -o \\\n" +
										"  -name \"okio-1.17.6.jar\" -o \\\n" +
										"  -name \"fastjson-1.2.83.jar\" -o \\\n" +
										"  -name \"fastjson-1.2.74.jar\" -o \\\n" +
										"  -name \"jackson-databind-2.1.80-weaver-2.15.3.jar\"  \\\n" +
										"  \\) \\\n" +
										"  -delete \n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"log4j-api-2.25.4.jar\" -o \\\n" +
										"  -name \"log4j-core-2.25.4.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"bcpkix-jdk18on-1.72.jar\" -o \\\n" +
										"  -name \"spring-web-5.3.40-weaver20260403.jar\" -o \\\n" +
										"  -name \"ant-1.9.7.jar\" -o \\\n" +
										"  -name \"ant-launcher-1.9.7.jar\" -o \\\n" +
										"  -name \"commons-compress-1.12.jar\" -o \\\n" +
										"  -name \"commons-compress-1.19.jar\" -o \\\n" +
										"  -name \"commons-compress-1.26.2.jar\" -o \\\n" +
										"  -name \"httpclient-4.5.10.jar\" -o \\\n" +
										"  -name \"hutool-all-5.3.3.jar\" -o \\\n" +
										"  -name \"hutool-all-5.8.16.jar\" -o \\\n" +
										"  -name \"json-20190722.jar\" -o \\\n" +
										"  -name \"jsoup-1.8.2.jar\" -o \\\n" +
										"  -name \"jsoup-1.10.3.jar\" -o \\\n" +
										"  -name \"mysql-connector-java-8.0.19.jar\" -o \\\n" +
										"  -name \"nacos-common-2.0.3-weaver20260402.jar\" -o \\\n" +
										"  -name \"org.eclipse.jgit-5.13.3.202401111512-r.jar\" -o \\\n" +
										"  -name \"org.eclipse.jgit-7.2.1.202505142326-r.jar\" -o \\\n" +
										"  -name \"quartz-2.2.3.jar\" -o \\\n" +
										"  -name \"sharding-core-api-weaver-0.5.21.develop-SNAPSHOT.jar\" -o \\\n" +
										"  -name \"sharding-core-api-weaver-2.2.8.release-SNAPSHOT.jar\" -o \\\n" +
										"  -name \"spring-security-web-5.7.14.jar\" -o \\\n" +
										"  -name \"sqljdbc4.jar\" -o \\\n" +
										"  -name \"sqljdbc42.jar\" -o \\\n" +
										"  -name \"tomcat-embed-core-9.0.41.jar\" -o \\\n" +
										"  -name \"tomcat-embed-websocket-9.0.41.jar\" -o \\\n" +
										"  -name \"weaver-framework-configcenter-sdk-0.5.21.develop-SNAPSHOT.jar\" -o \\\n" +
										"  -name \"weaver-framework-configcenter-sdk-2.11.0.RELEASE.jar\" -o \\\n" +
										"  -name \"weaver-framework-configcenter-sdk-2.7.0.RELEASE.jar\" -o \\\n" +
										"  -name \"weaver-framework-configcenter-sdk-2.9.0.RELEASE.jar\" -o \\\n" +
										"  -name \"zip4j-1.3.2.jar\" -o \\\n" +
										"  -name \"zip4j-2.8.1.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"spring-web-5.3.41.jar\" -o \\\n" +
										"  -name \"spring-core-5.3.45.weaver20260417.jar\" -o \\\n" +
										"  -name \"spring-security-core-5.8.16.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"fastjson.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"guava-33.2.1-jre.weaver.20240299.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
										"  \\( \\\n" +
										"  -name \"jjwt-api-0.11.0.jar\" -o \\\n" +
										"  -name \"jjwt-impl-0.11.2.jar\" -o \\\n" +
										"  -name \"jjwt-jackson-0.11.2.jar\" \\\n" +
										"  \\) \\\n" +
										"  -delete\n" +
										"echo \"[$(date '+%F %T')] [STEP] start\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
										"./startMonitorUpgrade.sh\n"+
										"echo \"[$(date '+%F %T')] [STEP] rename zip\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
										"mv ${name} ${name}_1\n" +
										"echo \"[$(date '+%F %T')] [STEP] chmod cmd dir\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
										"chmod 755 -R "+RuntimeUtil.getWebAppRootPath()+"/cmd\n"+
										"echo \"[$(date '+%F %T')] [DONE] updateMaster finished\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n");
						// The relative paths in the script (./ for the stop and start scripts,
						// app/updateMaster for the zip, ../ for unzip) resolve against the
						// directory the script was launched from, which the detached copy
						// inherits. Nothing in the script changes directory, so the ./ paths and
						// the absolute chmod targets name the same files only when the script is
						// started from getMonitorPath(). The zip search assumes exactly one
						// package there.
						bw.flush();
						// The jar cleanup in the script runs after unzip, so any listed name is
						// removed whether it was left by the old install or shipped in the new
						// package; a jar the package must keep cannot appear in these lists. Names
						// that are absent just match nothing. A name listed twice is harmless,
						// because the second find finds nothing left. The same lists appear
						// verbatim in the other two Unix scripts.
						bw.close();
						// Runs in Java right after writing, before the script is ever executed. It
						// removes files whose names start with the fixed prefix from
						// E_MONITOR_ROOT_PATH/app/updateMaster. The script itself later renames
						// its zip to name_1, so *.zip no longer matches that file on the next run.
						File file = new File(AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/updateMaster/");
						// listFiles returns null when the directory is missing or cannot be
						// listed. The loop below then throws NullPointerException, which the outer
						// catch absorbs after the script is already complete on disk.
						File[] files = file.listFiles();
						// Only direct children are checked; subdirectories are not searched, and a
						// matching directory is passed to delete like a file, which removes it
						// only when empty.
						for (File file1 : files) {
							// The test is a case-sensitive name prefix, so a file matches whatever
							// its extension, .zip included.
							if (file1.getName().startsWith("e-monitor-master")) {
								// The boolean from delete is ignored, so a file that cannot be
								// removed stays in place with no signal, and the loop moves on to
								// the next entry.
								file1.delete();
							}
						}
					}else{
						// First-run variant, taken when tomcatUpgrade is missing or not "1". It
						// uses the same target file and the same stop-script choice as the flagged
						// branch; the differences lie in the script text.
						String filePath = String.format("%s%s%s%s%s" ,RuntimeUtil.getWebAppRootPath(), File.separator,"cmd", File.separator, "updateMaster.sh");
						// Only a path holder; the writer below creates or truncates the file.
						File shell = new File(filePath);
						// Truncates and rewrites the script. The cmd directory under the web
						// application root must already exist, or FileWriter throws into the outer
						// catch.
						bw = new BufferedWriter(new FileWriter(shell));
						// Evaluated at generation time exactly as in the flagged branch, and fixed
						// into the text in the same way.
						String stopShell = new File(RuntimeUtil.getMonitorPath(),
								"stopMonitorUpgrade.sh").exists() ? "stopMonitorUpgrade.sh" : "stop.sh";
						// This script differs from the flagged variant in two ways. It runs unzip
						// -o lib_tomcat.zip in its working directory after the main unzip, and it
						// chmods startMonitorUpgrade.sh before the stop script. Because
						// lib_tomcat.zip is expanded before the jar cleanup, any listed names it
						// contains are deleted too. The detach, signal trap, rules backup named
						// with dateTimeStr, 15-second wait, cleanup lists, start and _1 rename
						// match the flagged variant, so a change to any of them has to be made in
						// both texts.
						bw.write("#!/bin/bash\n" +
								"timestamp=$(date '+%F %T')\n" +
								"echo \"==== ${timestamp} updateMaster ====\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"exec >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log 2>&1\n" +
								"if [ -z \"$EM_DETACHED\" ]; then\n" +
								"  export EM_DETACHED=1\n" +
								"  script_dir=\"$(cd \"$(dirname \"$0\")\" && pwd)\"\n" +
								"  nohup setsid bash \"${script_dir}/updateMaster.sh\" \"$@\" </dev/null >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log 2>&1 &\n" +
								"  sleep 2\n" +
								"  exit 0\n" +
								"fi\n" +
								"# Ignore termination signals so stop.sh cannot kill this script\n" +
								"trap '' TERM HUP INT QUIT\n" +
								"echo \"[$(date '+%F %T')] [STEP] chmod stop.sh\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"chmod 755 -R "+RuntimeUtil.getMonitorPath()+"/"+stopShell+"\n" +
								"echo \"[$(date '+%F %T')] [STEP] stop start (async)\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"( ./"+stopShell+" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log 2>&1 & )\n" +
								"echo \"[$(date '+%F %T')] [STEP] stop triggered (async)\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"name=$(find app/updateMaster -name \"*.zip\")\n" +
								"echo \"[$(date '+%F %T')] [STEP] found zip: ${name}\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n"+
								"echo \"[$(date '+%F %T')] [STEP] backup rules dir\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"mv "+RuntimeUtil.getWebAppRootPath()+"/scanned/rules "+RuntimeUtil.getWebAppRootPath()+"/scanned/rules_back_"+dateTimeStr+"\n" +
								"echo \"[$(date '+%F %T')] [STEP] mkdir rules dir\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"mkdir "+RuntimeUtil.getWebAppRootPath()+"/scanned/rules\n" +
								"echo \"[$(date '+%F %T')] [STEP] sleep 15s waiting for stop\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"sleep 15s\n" +
								"echo \"[$(date '+%F %T')] [STEP] unzip ${name}\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"unzip -o ${name}  -d  ../\n"+
								"echo \"[$(date '+%F %T')] [STEP] unzip done, sleep 3s\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"sleep 3s\n"+
								"echo \"[$(date '+%F %T')] [STEP] unzip lib_tomcat.zip\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"unzip -o lib_tomcat.zip\n"+
								"echo \"[$(date '+%F %T')] [STEP] chmod start.sh stop.sh\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"chmod 755 -R "+RuntimeUtil.getMonitorPath()+"/startMonitorUpgrade.sh\n"+
								"chmod 755 -R "+RuntimeUtil.getMonitorPath()+"/"+stopShell+"\n"+
								"chmod 755 "+RuntimeUtil.getMonitorPath()+"/stop.sh\n"+
								"chmod 755 "+RuntimeUtil.getMonitorPath()+"/start.sh\n"+
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"amqp-client-5.9.0.jar\" -o \\\n" +
								"  -name \"c3p0-0.9.1.1.jar\" -o \\\n" +
								"  -name \"c3p0-0.9.5.5.jar\" -o \\\n" +
								"  -name \"commons-collections-3.2.1.jar\" -o \\\n" +
								"  -name \"commons-compress-1.21.jar\" -o \\\n" +
								"  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
								"  -name \"commons-configuration-1.10.jar\" -o \\\n" +
								"  -name \"commons-fileupload-1.3.3.jar\" -o \\\n" +
								"  -name \"commons-io-2.11.0.jar\" -o \\\n" +
								"  -name \"commons-io-2.19.0.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"commons-io-2.5.jar\" -o \\\n" +
								"  -name \"commons-lang-2.6.jar\" -o \\\n" +
								"  -name \"commons-lang3-3.11.jar\" -o \\\n" +
								"  -name \"commons-lang3-3.9.jar\" -o \\\n" +
								"  -name \"commons-net-3.3.jar\" -o \\\n" +
								"  -name \"commons-net-3.6.jar\" -o \\\n" +
								"  -name \"dom4j-1.6.1.jar\" -o \\\n" +
								"  -name \"e10-allinone-api-configcommentparser-1.0.0.jar\" -o \\\n" +
								"  -name \"e10-allinone-api-configcommentparser-2.1.9.jar\" -o \\\n" +
								"  -name \"e10-allinone-api-configcommentparser-2.2.11.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"e10-allinone-api-configcommentparser-2.2.3.jar\" -o \\\n" +
								"  -name \"e10-allinone-api-configcommentparser-2.2.5.jar\" -o \\\n" +
								"  -name \"e10-allinone-api-configcommentparser-2.2.6.jar\" -o \\\n" +
								"  -name \"elasticsearch-7.10.2.jar\" -o \\\n" +
								"  -name \"elasticsearch-rest-client-7.10.2.jar\" -o \\\n" +
								"  -name \"fileupload-1.2.2..jar\" -o \\\n" +
								"  -name \"guava-25.0-jre.jar\" -o \\\n" +
								"  -name \"jackson-annotations-2.11.0.jar\" -o \\\n" +
								"  -name \"jackson-annotations-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-core-2.11.0.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"jackson-core-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-databind-2.11.0.jar\" -o \\\n" +
								"  -name \"jackson-databind-2.15.3.jar\" -o \\\n" +
								"  -name \"jackson-databind-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-cbor-2.10.4.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-cbor-2.13.4.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-cbor-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-smile-2.10.4.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-smile-2.13.4.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-xml-2.18.0.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"jackson-dataformat-yaml-2.10.4.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-yaml-2.13.4.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-yaml-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-datatype-jdk8-2.11.4.jar\" -o \\\n" +
								"  -name \"jackson-datatype-jdk8-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-datatype-jsr310-2.11.4.jar\" -o \\\n" +
								"  -name \"jackson-datatype-jsr310-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-module-parameter-names-2.11.4.jar\" -o \\\n" +
								"  -name \"jackson-module-parameter-names-2.18.0.jar\" -o \\\n" +
								"  -name \"jakarta.el-3.0.3.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"Java-WebSocket-1.3.5.jar\" -o \\\n" +
								"  -name \"jedis-2.8.0.jar\" -o \\\n" +
								"  -name \"jjwt-0.9.0.jar\" -o \\\n" +
								"  -name \"jna-5.10.0.jar\" -o \\\n" +
								"  -name \"jna-5.13.0.jar\" -o \\\n" +
								"  -name \"jna-5.5.0.jar\" -o \\\n" +
								"  -name \"jna-platform-5.10.0.jar\" -o \\\n" +
								"  -name \"jose4j-0.9.2.jar\" -o \\\n" +
								"  -name \"jsch-0.1.55.jar\" -o \\\n" +
								"  -name \"jsch-0.1.72.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"json-20230227.jar\" -o \\\n" +
								"  -name \"kafka-clients-2.4.1.jar\" -o \\\n" +
								"  -name \"kotlin-stdlib-1.4.20.jar\" -o \\\n" +
								"  -name \"log4j-1.2.14.jar\" -o \\\n" +
								"  -name \"log4j-api-2.17.0.jar\" -o \\\n" +
								"  -name \"log4j-api-2.17.1.jar\" -o \\\n" +
								"  -name \"log4j-api-2.18.0.jar\" -o \\\n" +
								"  -name \"log4j-core-2.17.0.jar\" -o \\\n" +
								"  -name \"log4j-core-2.17.1.jar\" -o \\\n" +
								"  -name \"mongo-java-driver-3.0.4.jar\" -o \\\n" +
								"  -name \"mssql-jdbc-9.1.1.jre8-preview.jar\" -o \\\n" +
								"  -name \"mybatis-plus-core-3.5.1.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"mysql-connector-java-5.1.47.jar\" -o \\\n" +
								"  -name \"nacos-api-1.4.2.jar\" -o \\\n" +
								"  -name \"nacos-client-1.4.2.jar\" -o \\\n" +
								"  -name \"nacos-client-1.4.2.weaver.20230626.jar\" -o \\\n" +
								"  -name \"nacos-client-1.4.2.weaver.20231208.jar\" -o \\\n" +
								"  -name \"nacos-client-2.3.3.weaver.20240299.jar\" -o \\\n" +
								"  -name \"nacos-client-2.4.1.weaver.20240299.jar\" -o \\\n" +
								"  -name \"nacos-common-1.4.2.jar\" -o \\\n" +
								"  -name \"nacos-common-1.4.8.jar\" -o \\\n" +
								"  -name \"oceanbase-client-2.4.0.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"okhttp-3.10.0.jar\" -o \\\n" +
								"  -name \"okhttp-3.12.13.jar\" -o \\\n" +
								"  -name \"okio-1.14.0.jar\" -o \\\n" +
								"  -name \"okio-1.14.1.jar\" -o \\\n" +
								"  -name \"oshi-core-6.1.4.jar\" -o \\\n" +
								"  -name \"poi-ooxml-4.1.2.jar\" -o \\\n" +
								"  -name \"poi-ooxml-5.4.0.jar\" -o \\\n" +
								"  -name \"postgresql-42.5.5.jar\" -o \\\n" +
								"  -name \"postgresql.jar\" -o \\\n" +
								"  -name \"protobuf-java-3.21.12.jar\" -o \\\n" +
								"  -name \"sigar-1.6.4.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"sigar-x86-winnt.lib\" -o \\\n" +
								"  -name \"slf4j-api-1.7.25.jar\" -o \\\n" +
								"  -name \"slf4j-api-1.7.30.jar\" -o \\\n" +
								"  -name \"snakeyaml-1.26.jar\" -o \\\n" +
								"  -name \"snappy-java-1.1.7.3.jar\" -o \\\n" +
								"  -name \"spring-aop-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-aop-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-aop-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-aspects-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-aspects-5.3.27.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"spring-aspects-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-beans-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-beans-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-beans-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-boot-actuator-autoconfigure-2.5.15.jar\" -o \\\n" +
								"  -name \"spring-boot-autoconfigure-2.5.15.jar\" -o \\\n" +
								"  -name \"spring-context-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-context-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-context-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-context-support-5.3.27.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"spring-core-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-core-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-core-5.3.40.weaver202401218.jar\" -o \\\n" +
								"  -name \"spring-core-5.3.41.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-expression-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-expression-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-expression-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-jdbc-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-jdbc-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-jdbc-5.3.39.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"spring-messaging-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-messaging-5.3.3.jar\" -o \\\n" +
								"  -name \"spring-security-config-4.2.3.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-security-config-5.6.4.jar\" -o \\\n" +
								"  -name \"spring-security-core-4.2.3.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-security-core-5.6.4.jar\" -o \\\n" +
								"  -name \"spring-security-core-5.7.12.jar\" -o \\\n" +
								"  -name \"spring-security-core-5.7.14.jar\" -o \\\n" +
								"  -name \"spring-security-core-5.7.16-weaver20250609.jar\" -o \\\n" +
								"  -name \"spring-security-crypto-5.6.4.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"spring-security-web-4.2.3.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-security-web-5.6.4.jar\" -o \\\n" +
								"  -name \"spring-security-web-5.7.10.jar\" -o \\\n" +
								"  -name \"spring-security-web-5.7.8.jar\" -o \\\n" +
								"  -name \"spring-tx-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-tx-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-tx-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-web-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-web-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-web-5.3.39.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"spring-webmvc-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-webmvc-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-websocket-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-websocket-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-websocket-5.3.3.jar\" -o \\\n" +
								"  -name \"tika-core-2.9.2.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.14.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.18.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.19.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.21.0.RELEASE.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.24.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.25.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.26.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.30.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.35.0.RELEASE.jar\" -o \\\n" +
								"  -name \"zip4j-2.10.0.jar\" -o \\\n" +
								"  -name \"zt-zip-1.9.jar\" -o \\\n" +
								"  -name \"spring-core-5.3.42.weaver20250327.jar\" -o \\\n" +
								"  -name \"spring-core-5.3.39.jar\" -o \\\n" +
								"  -name \"commons-fileupload-1.5.jar\" -o \\\n" +
								"  -name \"spring-boot-actuator-2.5.15.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete \n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
								"  -name \"easyexcel-core-3.2.1.jar\" -o \\\n" +
								"  -name \"easyexcel-support-3.2.1.jar\" -o \\\n" +
								"  -name \"poi-4.1.2.jar\" -o \\\n" +
								"  -name \"poi-ooxml-schemas-4.1.2.jar\" -o \\\n" +
								"  -name \"xmlbeans-3.1.0.jar\" -o \\\n" +
								"  -name \"ooxml-schemas-1.4.jar\" -o \\\n" +
								"  -name \"mybatis-plus-extension-3.5.1.jar\"  \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"druid-1.2.6.jar\" -o \\\n" +
								"  -name \"log4j-api-2.25.3.jar\" -o \\\n" +
								"  -name \"log4j-core-2.18.0.jar\" -o \\\n" +
								"  -name \"druid-1.2.23.jar\" -o \\\n" +
								"  -name \"okio-1.17.6.jar\" -o \\\n" +
								"  -name \"fastjson-1.2.83.jar\" -o \\\n" +
								"  -name \"fastjson-1.2.74.jar\" -o \\\n" +
								"  -name \"jackson-databind-2.1.80-weaver-2.15.3.jar\"  \\\n" +
								"  \\) \\\n" +
								"  -delete \n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"log4j-api-2.25.4.jar\" -o \\\n" +
								"  -name \"log4j-core-2.25.4.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"bcpkix-jdk18on-1.72.jar\" -o \\\n" +
								"  -name \"spring-web-5.3.40-weaver20260403.jar\" -o \\\n" +
								"  -name \"ant-1.9.7.jar\" -o \\\n" +
								"  -name \"ant-launcher-1.9.7.jar\" -o \\\n" +
								"  -name \"commons-compress-1.12.jar\" -o \\\n" +
								"  -name \"commons-compress-1.19.jar\" -o \\\n" +
								"  -name \"commons-compress-1.26.2.jar\" -o \\\n" +
								"  -name \"httpclient-4.5.10.jar\" -o \\\n" +
								"  -name \"hutool-all-5.3.3.jar\" -o \\\n" +
								"  -name \"hutool-all-5.8.16.jar\" -o \\\n" +
								"  -name \"json-20190722.jar\" -o \\\n" +
								"  -name \"jsoup-1.8.2.jar\" -o \\\n" +
								"  -name \"jsoup-1.10.3.jar\" -o \\\n" +
								"  -name \"mysql-connector-java-8.0.19.jar\" -o \\\n" +
								"  -name \"nacos-common-2.0.3-weaver20260402.jar\" -o \\\n" +
								"  -name \"org.eclipse.jgit-5.13.3.202401111512-r.jar\" -o \\\n" +
								"  -name \"org.eclipse.jgit-7.2.1.202505142326-r.jar\" -o \\\n" +
								"  -name \"quartz-2.2.3.jar\" -o \\\n" +
								"  -name \"sharding-core-api-weaver-0.5.21.develop-SNAPSHOT.jar\" -o \\\n" +
								"  -name \"sharding-core-api-weaver-2.2.8.release-SNAPSHOT.jar\" -o \\\n" +
								"  -name \"spring-security-web-5.7.14.jar\" -o \\\n" +
								"  -name \"sqljdbc4.jar\" -o \\\n" +
								"  -name \"sqljdbc42.jar\" -o \\\n" +
								"  -name \"tomcat-embed-core-9.0.41.jar\" -o \\\n" +
								"  -name \"tomcat-embed-websocket-9.0.41.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-0.5.21.develop-SNAPSHOT.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.11.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.7.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.9.0.RELEASE.jar\" -o \\\n" +
								"  -name \"zip4j-1.3.2.jar\" -o \\\n" +
								"  -name \"zip4j-2.8.1.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"spring-web-5.3.41.jar\" -o \\\n" +
								"  -name \"spring-core-5.3.45.weaver20260417.jar\" -o \\\n" +
								"  -name \"spring-security-core-5.8.16.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"fastjson.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"guava-33.2.1-jre.weaver.20240299.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"jjwt-api-0.11.0.jar\" -o \\\n" +
								"  -name \"jjwt-impl-0.11.2.jar\" -o \\\n" +
								"  -name \"jjwt-jackson-0.11.2.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"echo \"[$(date '+%F %T')] [STEP] start\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"./startMonitorUpgrade.sh\n"+
								"echo \"[$(date '+%F %T')] [STEP] rename zip\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"mv ${name} ${name}_1\n" +
								"echo \"[$(date '+%F %T')] [STEP] chmod cmd dir\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n" +
								"chmod 755 -R "+RuntimeUtil.getWebAppRootPath()+"/cmd\n"+
								"echo \"[$(date '+%F %T')] [DONE] updateMaster finished\" >> "+RuntimeUtil.getMonitorPath()+"/logs/upgrade.log\n");
						// Flushed and closed before the directory cleanup, so the script is
						// complete on disk even if the cleanup below throws.
						bw.flush();
						// The finally block closes again later; closing a writer that is already
						// closed has no effect.
						bw.close();
						// Same prefix cleanup as the flagged branch. It works against
						// E_MONITOR_ROOT_PATH, not the web application root the script itself was
						// written under.
						File file = new File(AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/updateMaster/");
						// A null result here makes the loop throw, which skips the setProperty
						// call below.
						File[] files = file.listFiles();
						// Walks only direct children of the directory.
						for (File file1 : files) {
							// Same case-sensitive prefix test as the flagged branch.
							if (file1.getName().startsWith("e-monitor-master")) {
								// The result of delete is ignored, as above.
								file1.delete();
							}
						}
						// Set only after the script is written and the cleanup loop finishes, so
						// if any earlier step throws, the flag stays unset and the next call
						// writes this first-run variant again. Once set, later calls take the
						// flagged branch. Nothing in this method clears the flag back.
						SystemSetting.setProperty("tomcatUpgrade","1");
					}
				}else {
					// Non-Tomcat layout: the log, cmd, scanned/rules and the stop and start calls
					// in this script all derive from E_MONITOR_ROOT_PATH, while the jar cleanup
					// targets RuntimeUtil.getWebAppRootPath()/WEB-INF/lib.
					String webAppRootPath = AnsibleConfig.E_MONITOR_ROOT_PATH;
					// Same character test as the Tomcat branch, applied to E_MONITOR_ROOT_PATH,
					// because that root is pasted unquoted into the mv, mkdir and chmod lines of
					// this script.
					if (webAppRootPath.matches(".*[;|&\\s].*")) {
						throw new IllegalArgumentException("路径包含非法字符！");
					}
					// Appends /app to E_MONITOR_ROOT_PATH and then joins cmd and the file name
					// with the platform separator, so /srv/em gives
					// /srv/em/app/cmd/updateMaster.sh. This is the directory the script's final
					// step chmods.
					String filePath = String.format("%s%s%s%s%s" ,AnsibleConfig.E_MONITOR_ROOT_PATH + "/app", File.separator,"cmd", File.separator, "updateMaster.sh");
					// Only a path holder; the writer below creates or truncates the file.
					File shell = new File(filePath);
					// Placed verbatim in front of stopMonitor.sh and startMonitor.sh in the script
					// with no separator added, so when it names a directory it has to carry its
					// own trailing slash. A relative value resolves against the script's working
					// directory.
					String monitorMidPath = PlatformConfigHelper.monitorMidPath;
					// Opened after monitorMidPath is read. Like the other branches, it truncates
					// an existing script, and the cmd directory must already exist.
					bw = new BufferedWriter(new FileWriter(shell));
					// This script logs to E_MONITOR_ROOT_PATH/logs/upgrade.log and uses the same
					// detach and signal trap as the Tomcat scripts. It runs the stop script named
					// from monitorMidPath in the background, moves app/scanned/rules to
					// rules_back_ plus dateTimeStr, waits 15 seconds and unzips into ../. It then
					// runs the shared jar cleanup, without any chmod of the start or stop scripts.
					// The start call sits in parentheses without &, so it runs in a subshell and
					// the script waits for it to return before renaming the zip to name_1 and
					// chmodding app/cmd.
					bw.write("#!/bin/bash\n" +
							"timestamp=$(date '+%F %T')\n" +
							"echo \"==== ${timestamp} updateMaster ====\" >> "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/logs/upgrade.log\n" +
							"exec >> "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/logs/upgrade.log 2>&1\n" +
							"if [ -z \"$EM_DETACHED\" ]; then\n" +
							"  export EM_DETACHED=1\n" +
							"  script_dir=\"$(cd \"$(dirname \"$0\")\" && pwd)\"\n" +
							"  nohup setsid bash \"${script_dir}/updateMaster.sh\" \"$@\" </dev/null >> "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/logs/upgrade.log 2>&1 &\n" +
							"  sleep 2\n" +
							"  exit 0\n" +
							"fi\n" +
							"# Ignore termination signals so stopMonitor cannot kill this script\n" +
							"trap '' TERM HUP INT QUIT\n" +
							"echo \"[$(date '+%F %T')] [STEP] stopMonitor start\" >> "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/logs/upgrade.log\n" +
							"( "+monitorMidPath+"stopMonitor.sh >> "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/logs/upgrade.log 2>&1 & )\n" +
							"echo \"[$(date '+%F %T')] [STEP] stopMonitor triggered (async)\" >> "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/logs/upgrade.log\n" +
							"name=$(find app/updateMaster -name \"*.zip\")\n" +
							"echo \"[$(date '+%F %T')] [STEP] found zip: ${name}\" >> "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/logs/upgrade.log\n"+
							"echo \"[$(date '+%F %T')] [STEP] backup rules dir\" >> "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/logs/upgrade.log\n" +
							"mv "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/app/scanned/rules "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/app/scanned/rules_back_"+dateTimeStr+"\n" +
							"echo \"[$(date '+%F %T')] [STEP] mkdir rules dir\" >> "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/logs/upgrade.log\n" +
							"mkdir "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/app/scanned/rules\n" +
							"echo \"[$(date '+%F %T')] [STEP] sleep 15s waiting for stop\" >> "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/logs/upgrade.log\n" +
							"sleep 15s\n" +
							"echo \"[$(date '+%F %T')] [STEP] unzip ${name}\" >> "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/logs/upgrade.log\n" +
							"unzip -o ${name} -d ../\n"+
							"echo \"[$(date '+%F %T')] [STEP] unzip done, sleep 3s\" >> "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/logs/upgrade.log\n" +
							"sleep 3s\n"+
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"amqp-client-5.9.0.jar\" -o \\\n" +
							"  -name \"c3p0-0.9.1.1.jar\" -o \\\n" +
							"  -name \"c3p0-0.9.5.5.jar\" -o \\\n" +
							"  -name \"commons-collections-3.2.1.jar\" -o \\\n" +
							"  -name \"commons-compress-1.21.jar\" -o \\\n" +
							"  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
							"  -name \"commons-configuration-1.10.jar\" -o \\\n" +
							"  -name \"commons-fileupload-1.3.3.jar\" -o \\\n" +
							"  -name \"commons-io-2.11.0.jar\" -o \\\n" +
							"  -name \"commons-io-2.19.0.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"commons-io-2.5.jar\" -o \\\n" +
							"  -name \"commons-lang-2.6.jar\" -o \\\n" +
							"  -name \"commons-lang3-3.11.jar\" -o \\\n" +
							"  -name \"commons-lang3-3.9.jar\" -o \\\n" +
							"  -name \"commons-net-3.3.jar\" -o \\\n" +
							"  -name \"commons-net-3.6.jar\" -o \\\n" +
							"  -name \"dom4j-1.6.1.jar\" -o \\\n" +
							"  -name \"e10-allinone-api-configcommentparser-1.0.0.jar\" -o \\\n" +
							"  -name \"e10-allinone-api-configcommentparser-2.1.9.jar\" -o \\\n" +
							"  -name \"e10-allinone-api-configcommentparser-2.2.11.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"e10-allinone-api-configcommentparser-2.2.3.jar\" -o \\\n" +
							"  -name \"e10-allinone-api-configcommentparser-2.2.5.jar\" -o \\\n" +
							"  -name \"e10-allinone-api-configcommentparser-2.2.6.jar\" -o \\\n" +
							"  -name \"elasticsearch-7.10.2.jar\" -o \\\n" +
							"  -name \"elasticsearch-rest-client-7.10.2.jar\" -o \\\n" +
							"  -name \"fileupload-1.2.2..jar\" -o \\\n" +
							"  -name \"guava-25.0-jre.jar\" -o \\\n" +
							"  -name \"jackson-annotations-2.11.0.jar\" -o \\\n" +
							"  -name \"jackson-annotations-2.18.0.jar\" -o \\\n" +
							"  -name \"jackson-core-2.11.0.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"jackson-core-2.18.0.jar\" -o \\\n" +
							"  -name \"jackson-databind-2.11.0.jar\" -o \\\n" +
							"  -name \"jackson-databind-2.15.3.jar\" -o \\\n" +
							"  -name \"jackson-databind-2.18.0.jar\" -o \\\n" +
							"  -name \"jackson-dataformat-cbor-2.10.4.jar\" -o \\\n" +
							"  -name \"jackson-dataformat-cbor-2.13.4.jar\" -o \\\n" +
							"  -name \"jackson-dataformat-cbor-2.18.0.jar\" -o \\\n" +
							"  -name \"jackson-dataformat-smile-2.10.4.jar\" -o \\\n" +
							"  -name \"jackson-dataformat-smile-2.13.4.jar\" -o \\\n" +
							"  -name \"jackson-dataformat-xml-2.18.0.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"jackson-dataformat-yaml-2.10.4.jar\" -o \\\n" +
							"  -name \"jackson-dataformat-yaml-2.13.4.jar\" -o \\\n" +
							"  -name \"jackson-dataformat-yaml-2.18.0.jar\" -o \\\n" +
							"  -name \"jackson-datatype-jdk8-2.11.4.jar\" -o \\\n" +
							"  -name \"jackson-datatype-jdk8-2.18.0.jar\" -o \\\n" +
							"  -name \"jackson-datatype-jsr310-2.11.4.jar\" -o \\\n" +
							"  -name \"jackson-datatype-jsr310-2.18.0.jar\" -o \\\n" +
							"  -name \"jackson-module-parameter-names-2.11.4.jar\" -o \\\n" +
							"  -name \"jackson-module-parameter-names-2.18.0.jar\" -o \\\n" +
							"  -name \"jakarta.el-3.0.3.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"Java-WebSocket-1.3.5.jar\" -o \\\n" +
							"  -name \"jedis-2.8.0.jar\" -o \\\n" +
							"  -name \"jjwt-0.9.0.jar\" -o \\\n" +
							"  -name \"jna-5.10.0.jar\" -o \\\n" +
							"  -name \"jna-5.13.0.jar\" -o \\\n" +
							"  -name \"jna-5.5.0.jar\" -o \\\n" +
							"  -name \"jna-platform-5.10.0.jar\" -o \\\n" +
							"  -name \"jose4j-0.9.2.jar\" -o \\\n" +
							"  -name \"jsch-0.1.55.jar\" -o \\\n" +
							"  -name \"jsch-0.1.72.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"json-20230227.jar\" -o \\\n" +
							"  -name \"kafka-clients-2.4.1.jar\" -o \\\n" +
							"  -name \"kotlin-stdlib-1.4.20.jar\" -o \\\n" +
							"  -name \"log4j-1.2.14.jar\" -o \\\n" +
							"  -name \"log4j-api-2.17.0.jar\" -o \\\n" +
							"  -name \"log4j-api-2.17.1.jar\" -o \\\n" +
							"  -name \"log4j-api-2.18.0.jar\" -o \\\n" +
							"  -name \"log4j-core-2.17.0.jar\" -o \\\n" +
							"  -name \"log4j-core-2.17.1.jar\" -o \\\n" +
							"  -name \"mongo-java-driver-3.0.4.jar\" -o \\\n" +
							"  -name \"mssql-jdbc-9.1.1.jre8-preview.jar\" -o \\\n" +
							"  -name \"mybatis-plus-core-3.5.1.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"mysql-connector-java-5.1.47.jar\" -o \\\n" +
							"  -name \"nacos-api-1.4.2.jar\" -o \\\n" +
							"  -name \"nacos-client-1.4.2.jar\" -o \\\n" +
							"  -name \"nacos-client-1.4.2.weaver.20230626.jar\" -o \\\n" +
							"  -name \"nacos-client-1.4.2.weaver.20231208.jar\" -o \\\n" +
							"  -name \"nacos-client-2.3.3.weaver.20240299.jar\" -o \\\n" +
							"  -name \"nacos-client-2.4.1.weaver.20240299.jar\" -o \\\n" +
							"  -name \"nacos-common-1.4.2.jar\" -o \\\n" +
							"  -name \"nacos-common-1.4.8.jar\" -o \\\n" +
							"  -name \"oceanbase-client-2.4.0.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"okhttp-3.10.0.jar\" -o \\\n" +
							"  -name \"okhttp-3.12.13.jar\" -o \\\n" +
							"  -name \"okio-1.14.0.jar\" -o \\\n" +
							"  -name \"okio-1.14.1.jar\" -o \\\n" +
							"  -name \"oshi-core-6.1.4.jar\" -o \\\n" +
							"  -name \"poi-ooxml-4.1.2.jar\" -o \\\n" +
							"  -name \"poi-ooxml-5.4.0.jar\" -o \\\n" +
							"  -name \"postgresql-42.5.5.jar\" -o \\\n" +
							"  -name \"postgresql.jar\" -o \\\n" +
							"  -name \"protobuf-java-3.21.12.jar\" -o \\\n" +
							"  -name \"sigar-1.6.4.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"sigar-x86-winnt.lib\" -o \\\n" +
							"  -name \"slf4j-api-1.7.25.jar\" -o \\\n" +
							"  -name \"slf4j-api-1.7.30.jar\" -o \\\n" +
							"  -name \"snakeyaml-1.26.jar\" -o \\\n" +
							"  -name \"snappy-java-1.1.7.3.jar\" -o \\\n" +
							"  -name \"spring-aop-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-aop-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-aop-5.3.39.jar\" -o \\\n" +
							"  -name \"spring-aspects-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-aspects-5.3.27.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"spring-aspects-5.3.39.jar\" -o \\\n" +
							"  -name \"spring-beans-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-beans-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-beans-5.3.39.jar\" -o \\\n" +
							"  -name \"spring-boot-actuator-autoconfigure-2.5.15.jar\" -o \\\n" +
							"  -name \"spring-boot-autoconfigure-2.5.15.jar\" -o \\\n" +
							"  -name \"spring-context-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-context-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-context-5.3.39.jar\" -o \\\n" +
							"  -name \"spring-context-support-5.3.27.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"spring-core-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-core-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-core-5.3.40.weaver202401218.jar\" -o \\\n" +
							"  -name \"spring-core-5.3.41.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-expression-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-expression-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-expression-5.3.39.jar\" -o \\\n" +
							"  -name \"spring-jdbc-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-jdbc-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-jdbc-5.3.39.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"spring-messaging-5.3.39.jar\" -o \\\n" +
							"  -name \"spring-messaging-5.3.3.jar\" -o \\\n" +
							"  -name \"spring-security-config-4.2.3.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-security-config-5.6.4.jar\" -o \\\n" +
							"  -name \"spring-security-core-4.2.3.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-security-core-5.6.4.jar\" -o \\\n" +
							"  -name \"spring-security-core-5.7.12.jar\" -o \\\n" +
							"  -name \"spring-security-core-5.7.14.jar\" -o \\\n" +
							"  -name \"spring-security-core-5.7.16-weaver20250609.jar\" -o \\\n" +
							"  -name \"spring-security-crypto-5.6.4.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"spring-security-web-4.2.3.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-security-web-5.6.4.jar\" -o \\\n" +
							"  -name \"spring-security-web-5.7.10.jar\" -o \\\n" +
							"  -name \"spring-security-web-5.7.8.jar\" -o \\\n" +
							"  -name \"spring-tx-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-tx-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-tx-5.3.39.jar\" -o \\\n" +
							"  -name \"spring-web-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-web-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-web-5.3.39.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"spring-webmvc-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-webmvc-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-websocket-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-websocket-5.3.39.jar\" -o \\\n" +
							"  -name \"spring-websocket-5.3.3.jar\" -o \\\n" +
							"  -name \"tika-core-2.9.2.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.14.0.RELEASE.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.18.0.RELEASE.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.19.0.RELEASE.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.21.0.RELEASE.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.24.0.RELEASE.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.25.0.RELEASE.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.26.0.RELEASE.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.30.0.RELEASE.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.35.0.RELEASE.jar\" -o \\\n" +
							"  -name \"zip4j-2.10.0.jar\" -o \\\n" +
							"  -name \"zt-zip-1.9.jar\" -o \\\n" +
							"  -name \"spring-core-5.3.42.weaver20250327.jar\" -o \\\n" +
							"  -name \"spring-core-5.3.39.jar\" -o \\\n" +
							"  -name \"commons-fileupload-1.5.jar\" -o \\\n" +
							"  -name \"spring-boot-actuator-2.5.15.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete \n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
							"  -name \"easyexcel-core-3.2.1.jar\" -o \\\n" +
							"  -name \"easyexcel-support-3.2.1.jar\" -o \\\n" +
							"  -name \"poi-4.1.2.jar\" -o \\\n" +
							"  -name \"poi-ooxml-schemas-4.1.2.jar\" -o \\\n" +
							"  -name \"xmlbeans-3.1.0.jar\" -o \\\n" +
							"  -name \"ooxml-schemas-1.4.jar\" -o \\\n" +
							"  -name \"mybatis-plus-extension-3.5.1.jar\"  \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"druid-1.2.6.jar\" -o \\\n" +
							"  -name \"log4j-api-2.25.3.jar\" -o \\\n" +
							"  -name \"log4j-core-2.18.0.jar\" -o \\\n" +
							"  -name \"druid-1.2.23.jar\" -o \\\n" +
							"  -name \"okio-1.17.6.jar\" -o \\\n" +
							"  -name \"fastjson-1.2.83.jar\" -o \\\n" +
							"  -name \"fastjson-1.2.74.jar\" -o \\\n" +
							"  -name \"jackson-databind-2.1.80-weaver-2.15.3.jar\"  \\\n" +
							"  \\) \\\n" +
							"  -delete \n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"log4j-api-2.25.4.jar\" -o \\\n" +
							"  -name \"log4j-core-2.25.4.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"bcpkix-jdk18on-1.72.jar\" -o \\\n" +
							"  -name \"spring-web-5.3.40-weaver20260403.jar\" -o \\\n" +
							"  -name \"ant-1.9.7.jar\" -o \\\n" +
							"  -name \"ant-launcher-1.9.7.jar\" -o \\\n" +
							"  -name \"commons-compress-1.12.jar\" -o \\\n" +
							"  -name \"commons-compress-1.19.jar\" -o \\\n" +
							"  -name \"commons-compress-1.26.2.jar\" -o \\\n" +
							"  -name \"httpclient-4.5.10.jar\" -o \\\n" +
							"  -name \"hutool-all-5.3.3.jar\" -o \\\n" +
							"  -name \"hutool-all-5.8.16.jar\" -o \\\n" +
							"  -name \"json-20190722.jar\" -o \\\n" +
							"  -name \"jsoup-1.8.2.jar\" -o \\\n" +
							"  -name \"jsoup-1.10.3.jar\" -o \\\n" +
							"  -name \"mysql-connector-java-8.0.19.jar\" -o \\\n" +
							"  -name \"nacos-common-2.0.3-weaver20260402.jar\" -o \\\n" +
							"  -name \"org.eclipse.jgit-5.13.3.202401111512-r.jar\" -o \\\n" +
							"  -name \"org.eclipse.jgit-7.2.1.202505142326-r.jar\" -o \\\n" +
							"  -name \"quartz-2.2.3.jar\" -o \\\n" +
							"  -name \"sharding-core-api-weaver-0.5.21.develop-SNAPSHOT.jar\" -o \\\n" +
							"  -name \"sharding-core-api-weaver-2.2.8.release-SNAPSHOT.jar\" -o \\\n" +
							"  -name \"spring-security-web-5.7.14.jar\" -o \\\n" +
							"  -name \"sqljdbc4.jar\" -o \\\n" +
							"  -name \"sqljdbc42.jar\" -o \\\n" +
							"  -name \"tomcat-embed-core-9.0.41.jar\" -o \\\n" +
							"  -name \"tomcat-embed-websocket-9.0.41.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-0.5.21.develop-SNAPSHOT.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.11.0.RELEASE.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.7.0.RELEASE.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.9.0.RELEASE.jar\" -o \\\n" +
							"  -name \"zip4j-1.3.2.jar\" -o \\\n" +
							"  -name \"zip4j-2.8.1.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"spring-web-5.3.41.jar\" -o \\\n" +
							"  -name \"spring-core-5.3.45.weaver20260417.jar\" -o \\\n" +
							"  -name \"spring-security-core-5.8.16.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"fastjson.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"guava-33.2.1-jre.weaver.20240299.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \""+RuntimeUtil.getWebAppRootPath()+"/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"jjwt-api-0.11.0.jar\" -o \\\n" +
							"  -name \"jjwt-impl-0.11.2.jar\" -o \\\n" +
							"  -name \"jjwt-jackson-0.11.2.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"echo \"[$(date '+%F %T')] [STEP] startMonitor start (async)\" >> "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/logs/upgrade.log\n" +
							"( "+monitorMidPath+"startMonitor.sh  )\n"+
							"echo \"[$(date '+%F %T')] [STEP] rename zip\" >> "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/logs/upgrade.log\n" +
							"mv ${name} ${name}_1\n" +
							"echo \"[$(date '+%F %T')] [STEP] chmod cmd dir\" >> "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/logs/upgrade.log\n" +
							"chmod 755 -R "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/app/cmd\n"+
							"echo \"[$(date '+%F %T')] [DONE] updateMaster finished\" >> "+AnsibleConfig.E_MONITOR_ROOT_PATH+"/logs/upgrade.log\n");
					// Written out before the cleanup, as in the Tomcat branches, so a cleanup
					// failure cannot cut the script short.
					bw.flush();
					// Closed early; the later close in finally has no effect on it.
					bw.close();
					// Same prefix cleanup as the Tomcat branches. In this layout it is the
					// directory the script's relative app/updateMaster search names when the
					// script is started from E_MONITOR_ROOT_PATH.
					File file = new File(AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/updateMaster/");
					// A missing directory yields null, and the loop then throws into the outer
					// catch; the script is already complete by then.
					File[] files = file.listFiles();
					// Walks only direct children; nested entries are not visited.
					for (File file1 : files) {
						// Case-sensitive prefix test, independent of the file extension.
						if (file1.getName().startsWith("e-monitor-master")) {
							// The boolean from delete is dropped, so an undeletable file stays
							// without notice.
							file1.delete();
						}
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			// Reached on every path. bw is non-null whenever a branch got as far as opening its
			// file, including when a write threw partway through.
			if(bw != null) {
				// After the in-branch close this call has no effect. On an exception path it is
				// the only close, and it flushes whatever text was buffered, so the script on disk
				// ends wherever the write stopped.
				try {
					// An IOException from close is dropped, so a failure while flushing the last
					// buffer goes unreported.
					bw.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
