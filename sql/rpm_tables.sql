-- The nine RPM tables that synrpm_tables copies, with the columns synrpm reads.
-- Loaded into the RPM database, and into the ZHCS database, which mirrors them.
create table rpm_departments (
  department_id   number(10),
  department_name varchar2(100)
);

create table rpm_system (
  sys_id   number(10),
  sys_name varchar2(100)
);

create table rpm_app (
  app_id    number(10),
  app_name  varchar2(100),
  app_desc  varchar2(200),
  dev_dept  number(10),
  test_dept number(10),
  sys_id    number(10)
);

create table rpm_project (
  project_id       number(10),
  project_no       varchar2(50),
  project_name     varchar2(200),
  project_level    varchar2(50),
  project_version  varchar2(100),
  projectno_zh     varchar2(50),
  pgjd             varchar2(20),
  functionpoint_0   number(12,2),
  functionpoint_1   number(12,2),
  functionpoint_2   number(12,2),
  functionpoint_3   number(12,2),
  functionpoint_d_0 number(12,2),
  functionpoint_d_1 number(12,2),
  functionpoint_d_2 number(12,2),
  functionpoint_d_3 number(12,2)
);

create table rpm_project_department (
  project_id      number(10),
  department_id   number(10),
  department_type varchar2(50)
);

create table rpm_project_plan (
  project_id           number(10),
  task_name            varchar2(200),
  task_begin_baseline1 date,
  task_end_baseline1   date
);

create table rpm_project_app (
  project_app_id number(10),
  project_id     number(10),
  app_id         number(10),
  record_status  varchar2(20),
  fp_0  number(12,2),
  fp_1  number(12,2),
  fp_2  number(12,2),
  fp_3  number(12,2),
  fpd_0 number(12,2),
  fpd_1 number(12,2),
  fpd_2 number(12,2),
  fpd_3 number(12,2)
);

create table rpm_project_app_dept (
  project_app_id number(10),
  dept_id        number(10),
  dept_type      varchar2(50),
  fp_percent     number(5,2)
);

create table rpm_project_version (
  version_name varchar2(100)
);
