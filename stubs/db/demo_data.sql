-- Demo rows; Initech has no RmmManagedEndpoints row yet, customer 9 is no longer in CustomerInfo
INSERT INTO CustomerInfo VALUES (1, 'Acme Corp'), (2, 'Globex'), (3, 'Initech') ON CONFLICT DO NOTHING;
INSERT INTO RmmManagedEndpoints VALUES
    (1, 1, 0, 1, '{"ncmAddon":1}', 0),
    (2, 3, 2, 0, '{"ncmAddon":0}', 0),
    (9, 5, 5, 5, NULL, 0) ON CONFLICT DO NOTHING;
INSERT INTO AaaLogin VALUES
    (1, 'admin', '-', 'admin@acme.example'),
    (2, 'alice', 'corp', 'alice@acme.example'),
    (3, 'bob', '-', 'shared@acme.example'),
    (4, 'carol', '-', 'shared@acme.example') ON CONFLICT DO NOTHING;
