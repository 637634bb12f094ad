-- Sample rows for the RPM stand-in (H2 in Oracle mode), so that a run on a clean clone has work
-- to do. Load after sql/rpm_tables.sql into the RPM database (SID PIMS, user RPM).
insert into rpm_departments values (1, '珠海测试部');
insert into rpm_departments values (2, '开发一部');
insert into rpm_departments values (3, '北京测试部');
insert into rpm_departments values (4, '项目管理部');

insert into rpm_system values (1, '综合业务系统');

-- F-ACCT and F-LOAN lie inside 'F-AAAA'..'F-ZZZZ', A-BASE outside; F-OLD停用 is out of use
insert into rpm_app values (1, 'F-ACCT', '账户管理', 2, 1, 1);
insert into rpm_app values (2, 'F-LOAN', '贷款系统', 2, 3, 1);
insert into rpm_app values (3, 'F-OLD停用', '旧核算系统', 2, 1, 1);
insert into rpm_app values (4, 'A-BASE', '基础平台', 2, 1, 1);

insert into rpm_project_version values ('2005年版本');
insert into rpm_project_version values ('2012年1月版本');
insert into rpm_project_version values ('2015年6月版本');
insert into rpm_project_version values ('待定');

insert into rpm_project values (1, 'P2012-001', '账户改造项目', '普通项目', '2012年1月版本', 'ZH001', '概算',
  180, 200, 210, 220, 15, 20, 25, 30);
insert into rpm_project values (2, 'P2015-002', '贷款优化项目', '重点项目', '2015年6月版本', null, '估算',
  100, 110, 120, 130, 0, 0, 0, 0);

insert into rpm_project_department values (1, 1, '牵头测试部门');
insert into rpm_project_department values (1, 2, '牵头开发部门');
insert into rpm_project_department values (1, 3, '配合测试部门');
insert into rpm_project_department values (1, 4, '项目管理部门');
insert into rpm_project_department values (2, 3, '牵头测试部门');
insert into rpm_project_department values (2, 2, '牵头开发部门');
insert into rpm_project_department values (2, 1, '配合测试部门');

insert into rpm_project_plan values (1, '系统测试', date '2012-01-10', date '2012-02-10');
insert into rpm_project_plan values (1, '系统测试准备', date '2011-12-20', date '2012-01-05');
insert into rpm_project_plan values (1, '测试报告定稿', date '2012-02-10', date '2012-02-15');
insert into rpm_project_plan values (1, '封版验证', date '2012-02-18', date '2012-02-20');
insert into rpm_project_plan values (2, '系统测试', date '2015-05-04', date '2015-06-01');
insert into rpm_project_plan values (2, '测试报告定稿', date '2015-06-02', date '2015-06-05');

insert into rpm_project_app values (1, 1, 1, '提交', 50, 60, 70, 80, 5, 6, 7, 8);
insert into rpm_project_app values (2, 1, 2, '提交', 30, 40, 50, 60, 0, 0, 0, 0);
insert into rpm_project_app values (3, 1, 4, '草稿', 10, 10, 10, 10, 0, 0, 0, 0);
insert into rpm_project_app values (4, 2, 2, '提交', 70, 0, 0, 0, 0, 0, 0, 0);

insert into rpm_project_app_dept values (1, 2, '开发部门', 100);
insert into rpm_project_app_dept values (1, 1, '测试部门', 60);
insert into rpm_project_app_dept values (1, 3, '测试部门', 40);
insert into rpm_project_app_dept values (1, 4, '其他部门', 0);
insert into rpm_project_app_dept values (2, 2, '开发部门', 100);
insert into rpm_project_app_dept values (2, 1, '测试部门', 100);
insert into rpm_project_app_dept values (4, 2, '开发部门', 100);
insert into rpm_project_app_dept values (4, 3, '测试部门', 50);
insert into rpm_project_app_dept values (4, 1, '测试部门', 50);
