-- The ZHCS (internal management) database's own tables and sequences that synrpm uses, and the
-- rows a run needs. Load it as user ctp, after rpm_tables.sql.
create table rpm_syn_tables (
  tablename  varchar2(50),
  status     number(2),
  syn_status number(2),
  syn_date   varchar2(10)
);

create table rpm_syn_steps (
  step_name     varchar2(50),
  status        number(2),
  syn_timestamp varchar2(19)
);

create table ctp.gmss_sendtable (
  id         number(10),
  sender     varchar2(50),
  sendplace  varchar2(100),
  receiver   varchar2(200),
  rec_type   number(2),
  status     number(2),
  failtimes  number(4),
  timestamp1 date,
  title      varchar2(200),
  sendmemo   varchar2(4000)
);

create sequence ctp.mailsql;

create table ctp_pm_application (
  appl_id       number(10),
  appl_name     varchar2(300),
  test_dept     varchar2(100),
  system        varchar2(100),
  dev_dept      varchar2(100),
  status        number(2),
  syn_timestamp varchar2(19),
  engname_rpm   varchar2(100),
  chsname_rpm   varchar2(200),
  test_team     varchar2(100)
);

create table ams_version (
  version_id   number(10),
  version_name varchar2(100),
  vtype1       varchar2(2),
  vtype2       varchar2(2),
  serialno     varchar2(10),
  balance_flag varchar2(2)
);

create table ctp_pm_parameter (
  parm_id    number(10),
  parm_type  varchar2(50),
  parm_value varchar2(200),
  remark     varchar2(200)
);

create table ams_vapplication (
  appl_id number(10),
  version varchar2(100),
  ename   varchar2(100),
  cname   varchar2(200),
  cdpole  number(8,2),
  ddpole  number(8,2),
  cspole  number(8,2),
  dspole  number(8,2)
);

create table ctp_pm_projectinfo (
  project_id       number(10),
  project_name     varchar2(200),
  status           varchar2(20),
  icbc_num         varchar2(50),
  task_num         varchar2(50),
  version          varchar2(100),
  coding_dept      varchar2(100),
  test_dept        varchar2(100),
  workpoint        number(12,2),
  workpoint_sourse varchar2(20),
  sys_test_begin   date,
  report_date      date,
  lastversion_date date,
  proj_delphi_fp   number(12,2),
  proj_function_fp number(12,2),
  record_date      date,
  syn_id           number(10),
  dept_workpoint   number(12,2),
  dept_delphi_fp   number(12,2),
  dept_function_fp number(12,2),
  proj_app_fp      number(12,2),
  dept_app_fp      number(12,2)
);

create table pm_testmanager (
  project_id  number(10),
  testername  varchar2(50),
  testgroup   varchar2(50),
  dept        varchar2(100),
  type        varchar2(2),
  syn_id      number(10)
);

-- backs up pm_testmanager rows with "insert ... select *", so it takes the same columns
create table pm_testmanager_bak as select * from pm_testmanager where 1=0;

create table riskms_milestone (
  project_id number(10),
  rely_flag  number(2),
  risk_flag  number(2)
);

create table dptool_sq (
  project_id number(10),
  status     varchar2(2)
);

create table ctp_pm_projappl (
  projappl_id   number(10),
  project_id    number(10),
  projappl_name varchar2(300),
  testteam      varchar2(100),
  workpoint     number(12,2),
  workload      number(12,2),
  tester        varchar2(50),
  add_date      varchar2(10),
  dev_dept      varchar2(100),
  appl_id       number(10),
  remarks       varchar2(200),
  adjustcoef    number(8,2),
  oribugnum     number(12,2),
  newbugnum     number(12,2),
  s_adjustcoef  number(8,2),
  s_oribugnum   number(12,2),
  s_newbugnum   number(12,2),
  ori_fp        number(12,2),
  ori_dp        number(12,2),
  bakfield4     varchar2(100),
  syn_id        number(10)
);

create sequence ctp_pm_sq_rpmsyn;
create sequence ctp_pm_sq_appl;
create sequence ctp_pm_sq_projid;
create sequence ctp_pm_sq_parm;
create sequence ctp_pm_sq_projapplid;

-- the sync steps, run in this order
insert into rpm_syn_steps (step_name, status) values ('SYN_TABLES', 0);
insert into rpm_syn_steps (step_name, status) values ('SYN_VERSION', 0);
insert into rpm_syn_steps (step_name, status) values ('SYN_APPLICATION', 0);
insert into rpm_syn_steps (step_name, status) values ('SYN_PROJECTINFO', 0);

-- the tables copied from RPM: status 0 is active, syn_status 1 is not yet copied
insert into rpm_syn_tables (tablename, status, syn_status) values ('RPM_DEPARTMENTS', 0, 1);
insert into rpm_syn_tables (tablename, status, syn_status) values ('RPM_SYSTEM', 0, 1);
insert into rpm_syn_tables (tablename, status, syn_status) values ('RPM_APP', 0, 1);
insert into rpm_syn_tables (tablename, status, syn_status) values ('RPM_PROJECT', 0, 1);
insert into rpm_syn_tables (tablename, status, syn_status) values ('RPM_PROJECT_DEPARTMENT', 0, 1);
insert into rpm_syn_tables (tablename, status, syn_status) values ('RPM_PROJECT_PLAN', 0, 1);
insert into rpm_syn_tables (tablename, status, syn_status) values ('RPM_PROJECT_APP', 0, 1);
insert into rpm_syn_tables (tablename, status, syn_status) values ('RPM_PROJECT_APP_DEPT', 0, 1);
insert into rpm_syn_tables (tablename, status, syn_status) values ('RPM_PROJECT_VERSION', 0, 1);
